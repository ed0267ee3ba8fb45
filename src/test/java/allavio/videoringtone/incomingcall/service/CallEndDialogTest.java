/*
 * Checks the window CallService shows after a call ends while IS_DIALOG is true. Calls go through
 * the Telecom helper, which the test uses to add, update and remove a call and to list the windows
 * on screen. Its contacts map gives 5551234 the name Alice. Each test ends a call, then clicks a
 * dialog button and checks which activity starts, whether a toast shows and whether the window is
 * gone.
 */
package allavio.videoringtone.incomingcall.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.provider.ContactsContract;
import android.telecom.Call;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import allavio.videoringtone.incomingcall.R;
import allavio.videoringtone.incomingcall.my_utils.ALLAVIO_SPUtils;
import allavio.videoringtone.incomingcall.vUtils.ColorCallUtil;

/** The after-call dialog CallService shows when a call ends with IS_DIALOG on. */
@RunWith(RobolectricTestRunner.class)
public class CallEndDialogTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Telecom telecom;

    @Before
    public void setUp() {
        // A new helper per test, with overlay permission and the dialog switched on for every case
        // below.
        telecom = new Telecom();
        telecom.contacts.put("5551234", "Alice");
        ShadowSettings.setCanDrawOverlays(true);
        new ALLAVIO_SPUtils(app).save("IS_DIALOG", true);
    }

    /** A call from number is answered and ends; returns the after-call window, if one is up. */
    private View endCall(String number) {
        // The call rings, is answered and then removed, which is the point where the dialog
        // appears. Started activities are cleared so that later reads see only what a button
        // starts. The first window is returned, or null when none is shown.
        Call call = telecom.add("1", number, Call.STATE_RINGING);
        telecom.update(call, Call.STATE_ACTIVE);
        telecom.remove(call);
        shadowOf(app).clearNextStartedActivities();
        return telecom.windows().isEmpty() ? null : telecom.windows().get(0);
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void unknownNumberCanBeSaved() {
        View dialog = endCall("5559999");
        assertEquals("Unknown", text(dialog, R.id.setname));
        assertEquals("5559999", text(dialog, R.id.setnumber));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btnsave).getVisibility());

        // Save opens the contacts insert screen with the number prefilled, closes the window and
        // clears ColorCallUtil.afterCall.
        dialog.findViewById(R.id.btnsave).performClick();
        Intent insert = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(ContactsContract.RawContacts.CONTENT_TYPE, insert.getType());
        assertEquals("5559999", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        assertTrue(telecom.windows().isEmpty());
        assertNull(ColorCallUtil.afterCall);
    }

    @Test
    public void smsOpensForAKnownNumberOnly() {
        View dialog = endCall("5551234");
        assertEquals("Alice", text(dialog, R.id.setname));
        // A known contact shows its name and hides the save button.
        assertEquals(View.GONE, dialog.findViewById(R.id.btnsave).getVisibility());
        dialog.findViewById(R.id.btnsms).performClick();
        Intent sms = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:5551234", sms.getDataString());

        // With an empty number, SMS starts nothing and only shows a "something Wrong" toast, but
        // the window still closes.
        endCall("").findViewById(R.id.btnsms).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("something Wrong", ShadowToast.getTextOfLatestToast());
        assertTrue(telecom.windows().isEmpty());
    }

    @Test
    public void callAndCloseOnlyDismiss() {
        // Call and close both just dismiss the window, and neither starts an activity.
        endCall("5551234").findViewById(R.id.btncall).performClick();
        assertTrue(telecom.windows().isEmpty());
        endCall("5551234").findViewById(R.id.btnclose).performClick();
        assertTrue(telecom.windows().isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());

        // With the preference off, ending a call shows no window, so endCall returns null.
        new ALLAVIO_SPUtils(app).save("IS_DIALOG", false);
        assertNull(endCall("5551234"));
    }

    @Test
    public void contactNameIsUnknownWhenTheLookupIsRefused() {
        // With READ_CONTACTS refused, the lookup must fall back to "Unknown" rather than fail.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        assertEquals("Unknown", ColorCallUtil.getContactName(app, "5551234"));
    }
}
