/*
 * Tests how CallService handles a call that arrives while another is active: the new call waits in
 * CallService.call2, an overlay window shows its caller, and the call screen shows it in its
 * second-caller area. setUp makes a fresh Telecom, allows overlays, turns IS_DIALOG off and takes
 * call 1 from ringing to active, so each test starts with call1 held. The tests cover declining
 * from the overlay, accepting, which swaps the slots and on a second press unholds the first,
 * refusing a third ringing call or a connecting one, and promoting the waiting call when the
 * active one ends.
 */
package allavio.videoringtone.incomingcall.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.telecom.Call;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import allavio.videoringtone.incomingcall.CallActivity2;
import allavio.videoringtone.incomingcall.R;
import allavio.videoringtone.incomingcall.my_utils.ALLAVIO_SPUtils;
import allavio.videoringtone.incomingcall.newservice.CallManager;

/** A second call while one is active goes to the waiting slot and its window. */
@RunWith(RobolectricTestRunner.class)
public class SecondCallTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Telecom telecom;
    private Call first;

    @Before
    public void setUp() {
        telecom = new Telecom();
        telecom.contacts.put("5552222", "Bob");
        // Lets the app add overlay windows, which windows() later reads back.
        ShadowSettings.setCanDrawOverlays(true);
        new ALLAVIO_SPUtils(app).save("IS_DIALOG", false);
        first = telecom.add("1", "5551111", Call.STATE_RINGING);
        // First ringing and then active, so every later ringing call arrives while a call is
        // already up.
        telecom.update(first, Call.STATE_ACTIVE);
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void secondCallWaitsAndCanBeDeclined() {
        // The screen is built from the activity the first call started, before the second call
        // arrives, so it is already showing when the second caller is added.
        ActivityController<CallActivity2> controller =
                Robolectric.buildActivity(CallActivity2.class, shadowOf(app).getNextStartedActivity()).setup();
        CallActivity2 screen = controller.get();
        Call second = telecom.add("2", "5552222", Call.STATE_RINGING);

        assertSame(first, CallService.call1);
        assertSame(second, CallService.call2);
        // windows() keeps only TYPE_APPLICATION_OVERLAY views, so index 0 is the waiting-call
        // window.
        View window = telecom.windows().get(0);
        assertEquals("Bob", text(window, R.id.setname));
        assertEquals("5552222", text(window, R.id.setnumber));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.secondCallerLayout).getVisibility());
        // The second-caller fields are read through the decor view, because text() takes a View.
        assertEquals("Bob", text(screen.getWindow().getDecorView(), R.id.secondCallerName));
        assertEquals("5552222", text(screen.getWindow().getDecorView(), R.id.secondCallerNumber));

        window.findViewById(R.id.btndecline).performClick();
        // The trailing space means the third argument printed as an empty string: the adapter
        // appends a space then the argument, so "" gives "false " where null would give "false
        // null".
        assertTrue(telecom.requests.toString(), telecom.requests.contains("rejectCall 2 false "));
        // Declining only sends the request; the test removes the call as Telecom would, then
        // expects the slot cleared, the window gone and the second-caller area hidden.
        telecom.remove(second);
        assertNull(CallService.call2);
        assertTrue(telecom.windows().isEmpty());
        assertEquals(View.GONE, screen.findViewById(R.id.secondCallerLayout).getVisibility());
        controller.destroy();
    }

    @Test
    public void acceptSwapsAnsweringThenUnholding() {
        // No call screen is built here; the overlay window alone drives the swap.
        Call second = telecom.add("2", "5552222", Call.STATE_RINGING);
        View window = telecom.windows().get(0);

        // Accept is expected to swap the slots (second into call1, first into call2), make the
        // second the current call in CallManager, answer call 2, and show the first call's number
        // in the window.
        window.findViewById(R.id.btnaccept).performClick();
        assertSame(second, CallService.call1);
        assertSame(first, CallService.call2);
        assertSame(second, CallManager.getCall());
        assertTrue(telecom.requests.toString(), telecom.requests.contains("answerCall 2 0"));
        assertEquals("5551111", text(window, R.id.setnumber));

        // Telecom now reports the swap as done: first on hold, second active; pressing accept
        // again should move the first back to call1 and ask to unhold call 1.
        telecom.update(first, Call.STATE_HOLDING);
        telecom.update(second, Call.STATE_ACTIVE);
        window.findViewById(R.id.btnaccept).performClick();
        assertSame(first, CallService.call1);
        assertTrue(telecom.requests.toString(), telecom.requests.contains("unholdCall 1"));
    }

    @Test
    public void callsBeyondTheWaitingSlotAreRefused() {
        Call second = telecom.add("2", "5552222", Call.STATE_RINGING);
        // With both slots full, a third ringing call is expected to be rejected with an empty
        // message and leave both slots as they were.
        telecom.add("3", "5553333", Call.STATE_RINGING);
        assertTrue(telecom.requests.toString(), telecom.requests.contains("rejectCall 3 false "));
        assertSame(first, CallService.call1);
        assertSame(second, CallService.call2);

        telecom.remove(second);
        // Even with the waiting slot free again, a call in the connecting state is expected to be
        // disconnected and not take call2.
        telecom.add("4", "5554444", Call.STATE_CONNECTING);
        assertTrue(telecom.requests.toString(), telecom.requests.contains("disconnectCall 4"));
        assertNull(CallService.call2);
    }

    @Test
    public void endingTheActiveCallPromotesTheWaitingOne() {
        Call second = telecom.add("2", "5552222", Call.STATE_RINGING);
        // Removing the active call should move the waiting one into call1, answer it and close its
        // window.
        telecom.remove(first);

        assertSame(second, CallService.call1);
        assertNull(CallService.call2);
        assertTrue(telecom.requests.toString(), telecom.requests.contains("answerCall 2 0"));
        assertTrue(telecom.windows().isEmpty());
    }
}
