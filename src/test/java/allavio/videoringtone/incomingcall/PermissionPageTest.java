/*
 * Drives PermissionPage through its four permission rows: basic runtime permissions, screen
 * overlay, the default dialer role and do-not-disturb access. Each test builds the page and then
 * changes what the shadowed system reports or delivers a result to the page's request. It then
 * checks each row's icon (done_button or set_button) and whether the page finishes, and with which
 * result code. Grants made elsewhere show up once the page re-checks, on resume or on an activity
 * result.
 */
package allavio.videoringtone.incomingcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import allavio.videoringtone.incomingcall.activity.PermissionPage;
import allavio.videoringtone.incomingcall.vUtils.ColorCallUtil;

/** PermissionPage, opened by home's caller switch for a result. */
@RunWith(RobolectricTestRunner.class)
public class PermissionPageTest {

    /**
     * The application whose shadow receives the grants and whose "pref" preferences the page
     * writes.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Runs whatever is queued on the paused main looper and moves its clock five seconds on
        // before any page is built.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    @Test
    public void rowsShowEachGrantAndAllGrantedFinishesOk() {
        // setup() takes the page through create, start and resume, so the rows already reflect a
        // device with nothing granted.
        ActivityController<PermissionPage> controller = Robolectric.buildActivity(PermissionPage.class).setup();
        PermissionPage page = controller.get();
        // From API 23 the dialer and DND rows replace the notification-listener row.
        assertEquals(View.GONE, page.findViewById(R.id.laynotification).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.laydialer).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.laydnd).getVisibility());
        // Nothing is granted yet, so all four rows show set_button.
        assertRows(page, false, false, false, false);
        // The first run seeds the default theme.
        SharedPreferences pref = app.getSharedPreferences("pref", Context.MODE_PRIVATE);
        assertEquals("android.resource://" + app.getPackageName() + "/raw/v0_video", pref.getString("SELECTED_THEME_PATH", null));
        // The fallback of true means this passes only if false was actually stored.
        assertFalse(pref.getBoolean("IS_COLOR_SCREEN", true));

        // The user grants in the system screens and comes back.
        shadowOf(app).grantPermissions(ColorCallUtil.permiss);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
        // Pausing and resuming lets the page re-read the grants; the dialer role is still missing,
        // so three rows turn done and the page stays open.
        controller.pause().resume();
        assertRows(page, true, true, false, true);
        assertFalse(page.isFinishing());

        page.findViewById(R.id.btndialer).performClick();
        // The dialer button asks for the role through startActivityForResult, which the shadow
        // records instead of showing a system dialog.
        ShadowActivity.IntentForResult request = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, request.intent.getAction());
        // Marks the role held first, then hands RESULT_OK to the page's result handling.
        shadowOf(app.getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_DIALER);
        shadowOf(page).receiveResult(request.intent, Activity.RESULT_OK, null);

        assertRows(page, true, true, true, true);
        // With all four rows done, the page finishes itself and sets RESULT_OK for whoever opened
        // it.
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
    }

    @Test
    public void backButtonFinishesCanceled() {
        PermissionPage page = Robolectric.buildActivity(PermissionPage.class).setup().get();
        // The back button finishes at once with RESULT_CANCELED, with no grant changed.
        page.findViewById(R.id.btn_back).performClick();
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
    }

    @Test
    public void settingsScreenLeftWithoutGrantKeepsPageOpen() {
        PermissionPage page = Robolectric.buildActivity(PermissionPage.class).setup().get();

        page.findViewById(R.id.btnscreenoverlay).performClick();
        ShadowActivity.IntentForResult request = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        // A canceled return from the overlay screen changes no row and does not close the page.
        shadowOf(page).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertRows(page, false, false, false, false);
        assertFalse(page.isFinishing());

        // The dialer role is only asked for once the basic permissions are held.
        page.findViewById(R.id.btndialer).performClick();
        // No request is started; the page shows a toast instead.
        assertNull(shadowOf(page).getNextStartedActivityForResult());
        assertEquals("Please Accept Basic Permission", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Checks the rows in the order basic, overlay, dialer, do-not-disturb against the expected
     * done flags.
     */
    private static void assertRows(PermissionPage page, boolean basic, boolean overlay, boolean dialer, boolean dnd) {
        assertRow(page, R.id.btnbasic, basic);
        assertRow(page, R.id.btnscreenoverlay, overlay);
        assertRow(page, R.id.btndialer, dialer);
        assertRow(page, R.id.btndnd, dnd);
    }

    private static void assertRow(PermissionPage page, int id, boolean done) {
        ImageView row = page.findViewById(id);
        // Compares the resource the row's image was created from, using the view's entry name as
        // the failure message so a mismatch names the row.
        assertEquals(page.getResources().getResourceEntryName(id),
                done ? R.drawable.done_button : R.drawable.set_button, shadowOf(row.getDrawable()).getCreatedFromResId());
    }
}
