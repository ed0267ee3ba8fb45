/*
 * Tests StartActivity, the home screen, with the activities it starts on opening drained first. It
 * covers the caller switch, back navigation and the preview button. The switch is checked both
 * through the IS_CALLER flag in the pref preferences and through the drawable on iv_switch.
 * Turning it on goes through a dialer-role request and turning it off through the default-apps
 * settings; each is answered with receiveResult after the test has changed the held role. setUp
 * resets the static ad fields on SplashActivity and MyUtils and moves the clock forward so the
 * first tap is not swallowed.
 */
package allavio.videoringtone.incomingcall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

import allavio.videoringtone.incomingcall.activity.ALLAVIO_ColorPhonePreviewActivity;
import allavio.videoringtone.incomingcall.activity.PermissionPage;
import allavio.videoringtone.incomingcall.vUtils.ColorCallUtil;
import allavio.videoringtone.incomingcall.vUtils.MyUtils;

/** Home: permissions, caller switch, back to Exit, and its preview button. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Request codes StartActivity is expected to use: REQ_PERMI for the permission page, REQ_DEF
     * for the dialer-role or default-apps screen.
     */
    private static final int REQ_PERMI = 10;
    private static final int REQ_DEF = 11;

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // JUnit does not reset these static fields between tests, so each test sets them here
        // before building any activity.
        SplashActivity.home_intertial = "11";
        SplashActivity.ads_loading_flg = "1";
        SplashActivity.preload_intertial = "11";
        MyUtils.interstitialAd = null;
        // A device has been up for a while; the buttons' debounce compares against elapsedRealtime.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    @Test
    public void switchTurnsCallScreenOnThroughDialerRole() {
        grantCallPermissions();
        StartActivity home = openHome();
        // Opening home asks for storage and camera permissions even when the call permissions are
        // already granted. The order of the array is checked as well.
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        assertSwitch(home, false);

        home.findViewById(R.id.iv_switch).performClick();
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(REQ_DEF, request.requestCode);
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, request.intent.getAction());
        // The role is granted on the shadow before the result is delivered, as the system would
        // have done by then. The switch is then expected to read as on.
        shadowOf(app.getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_DIALER);
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, null);

        assertSwitch(home, true);
    }

    @Test
    public void switchOffHandsRoleBackToSystemDialer() {
        grantCallPermissions();
        RoleManager roles = app.getSystemService(RoleManager.class);
        shadowOf(roles).addHeldRole(RoleManager.ROLE_DIALER);
        shadowOf((TelecomManager) app.getSystemService(Context.TELECOM_SERVICE)).setSystemDialerPackage("com.android.dialer");
        StartActivity home = openHome();
        assertSwitch(home, true);

        home.findViewById(R.id.iv_switch).performClick();
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(REQ_DEF, request.requestCode);
        assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, request.intent.getAction());
        // The flag stays on until the role is really given back.
        assertSwitch(home, true);
        // The role is removed before the result arrives, so the off state checked next follows the
        // role. The result code RESULT_OK is the same as in the switch-on test.
        shadowOf(roles).removeHeldRole(RoleManager.ROLE_DIALER);
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, null);

        assertSwitch(home, false);
    }

    @Test
    public void switchWithMissingPermissionsOpensPermissionPageAndCancelClosesHome() {
        // No call permissions are granted here, so the switch must open PermissionPage instead of
        // asking for the role.
        StartActivity home = openHome();

        home.findViewById(R.id.iv_switch).performClick();
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(REQ_PERMI, request.requestCode);
        assertEquals(PermissionPage.class.getName(), request.intent.getComponent().getClassName());
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_CANCELED, null);

        assertSwitch(home, false);
        assertTrue(home.isFinishing());
    }

    @Test
    public void backOpensExitWhoseButtonsClose() {
        StartActivity home = openHome();
        // Back leaves home running and only starts Exit. Each of Exit's two buttons then finishes
        // Exit.
        home.onBackPressed();
        Intent exitIntent = shadowOf(home).getNextStartedActivity();
        assertEquals(Exit.class.getName(), exitIntent.getComponent().getClassName());
        assertFalse(home.isFinishing());

        // Each button gets its own Exit instance built from the same intent, because a finishing
        // activity cannot be used to test the other button.
        Exit no = Robolectric.buildActivity(Exit.class, exitIntent).setup().get();
        no.findViewById(R.id.btnno).performClick();
        assertTrue(no.isFinishing());
        Exit yes = Robolectric.buildActivity(Exit.class, exitIntent).setup().get();
        yes.findViewById(R.id.btnyes).performClick();
        assertTrue(yes.isFinishing());
    }

    @Test
    public void previewOpensSavedThemeOnceTheHomeAdFails() {
        // The ids the splash stores from the ad-ids server: a home interstitial to load first.
        SplashActivity.home_intertial = "ca-app-pub-test/interstitial-home";
        // A path under the public Pictures folder, stored as SELECTED_THEME_PATH in pref. The file
        // is never created, so the preview intent only has to carry the string.
        String clip = "/storage/emulated/0/Pictures/Video Ringtone/clip.mp4";
        app.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putString("SELECTED_THEME_PATH", clip).commit();
        StartActivity home = openHome();

        // With a real-looking interstitial id, the tap first shows a loading dialog and starts
        // nothing. Idling the main looper lets the ad load fail, which closes the dialog and
        // starts the preview.
        home.findViewById(R.id.btnpreview).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(home).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertPreview(shadowOf(home).getNextStartedActivity(), clip, "path");
    }

    @Test
    public void previewWithoutSavedThemeOpensDefaultVideoAndDebouncesTaps() {
        StartActivity home = openHome();

        home.findViewById(R.id.btnpreview).performClick();
        // With no saved path, the preview uses the raw resource v0_video. It is addressed by an
        // android.resource URI, and from is set to raw.
        assertPreview(shadowOf(home).getNextStartedActivity(),
                "android.resource://" + app.getPackageName() + "/raw/v0_video", "raw");

        // Within MyUtils.Const ms any of the home buttons is ignored; after it the next tap counts.
        home.findViewById(R.id.btnpreview).performClick();
        home.findViewById(R.id.btnvideo).performClick();
        assertNull(shadowOf(home).getNextStartedActivity());
        // The clock is moved by exactly MyUtils.Const ms of virtual time, no more, and the next
        // preview tap must then start the preview.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MyUtils.Const));
        home.findViewById(R.id.btnpreview).performClick();
        assertEquals(ALLAVIO_ColorPhonePreviewActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /** Home as the splash opens it; the storage/camera permission request it starts is taken off the queue. */
    private StartActivity openHome() {
        StartActivity home = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The loop body is empty on purpose. Each call takes one intent off the queue, so the loop
        // ends when the queue is empty and later calls only see what the test itself triggers.
        while (shadowOf(home).getNextStartedActivity() != null) {
        }
        return home;
    }

    /** What PermissionPage asks for except the dialer role. */
    private void grantCallPermissions() {
        // Grants every permission in ColorCallUtil.permiss on the application shadow.
        shadowOf(app).grantPermissions(ColorCallUtil.permiss);
        ShadowSettings.setCanDrawOverlays(true);
        // These three grants together let the switch skip PermissionPage in the role tests.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
    }

    private void assertSwitch(StartActivity home, boolean on) {
        // The default is the opposite of the expected value. A missing IS_CALLER key therefore
        // fails in both cases instead of passing by default.
        assertEquals(on, app.getSharedPreferences("pref", Context.MODE_PRIVATE).getBoolean("IS_CALLER", !on));
        ImageView ivSwitch = home.findViewById(R.id.iv_switch);
        // getCreatedFromResId gives the resource the drawable was loaded from, so the image must
        // come from new_on or new_off.
        assertEquals(on ? R.drawable.new_on : R.drawable.new_off, shadowOf(ivSwitch.getDrawable()).getCreatedFromResId());
    }

    private static void assertPreview(Intent intent, String path, String from) {
        assertEquals(ALLAVIO_ColorPhonePreviewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(path, intent.getStringExtra("path"));
        assertEquals(from, intent.getStringExtra("from"));
        // The default is false, so the ispreview extra must be present and set to true.
        assertTrue(intent.getBooleanExtra("ispreview", false));
    }
}
