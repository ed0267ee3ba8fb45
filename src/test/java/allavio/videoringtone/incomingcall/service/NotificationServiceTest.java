/*
 * Checks that ALLAVIO_NotificationService flashes the camera light three times for a notification
 * from a package with a launcher activity, and not at all for other packages or while a call
 * rings. setUp resets the static flash state and incoming-call flag, enables
 * IS_FLASH_NOTIFICATION, declares a flash on the device and gives only com.example.chat a
 * MAIN/LAUNCHER activity. pulsesAfterNotificationFrom posts the notification straight to the
 * service and counts flash switch-ons while stepping the main looper, so each test compares a
 * plain count.
 */
package allavio.videoringtone.incomingcall.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.telecom.Call;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import allavio.videoringtone.incomingcall.my_utils.ALLAVIO_Constants;
import allavio.videoringtone.incomingcall.my_utils.ALLAVIO_FlashUtils;
import allavio.videoringtone.incomingcall.my_utils.ALLAVIO_SPUtils;

/** The notification listener blinks the flash for a notification from a launcher app. */
@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ALLAVIO_NotificationService service;

    @Before
    public void setUp() {
        // These statics live across tests in one process; a flash or camera left over from an
        // earlier test would change the count.
        ALLAVIO_FlashUtils.isFlashOn = false;
        ALLAVIO_FlashUtils.camera = null;
        ALLAVIO_Constants.isINCOMING_CALL = false;
        new ALLAVIO_SPUtils(app).save("IS_FLASH_NOTIFICATION", true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // Only this package gets a launcher filter; com.example.sync gets none, which is the case
        // expected to give zero pulses.
        ComponentName chat = new ComponentName("com.example.chat", "com.example.chat.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(chat);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(chat, launcher);
        service = Robolectric.setupService(ALLAVIO_NotificationService.class);
    }

    /** Posts a notification of pkg as the system would and counts the flash pulses that follow. */
    private int pulsesAfterNotificationFrom(String pkg) throws InterruptedException {
        Notification notification = new Notification.Builder(app, "chat").setContentTitle("Hi").build();
        // Arguments in order: package, op package, id 1, no tag, uid 1000, pid 0, the
        // notification, this user, no group key, post time now.
        service.onNotificationPosted(new StatusBarNotification(pkg, pkg, 1, null, 1000, 0, notification,
                Process.myUserHandle(), null, System.currentTimeMillis()));
        // Two seconds of looper time are run before sampling starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        int pulses = 0;
        boolean on = false;
        // 300 steps of 10 ms cover three seconds of looper time.
        for (int i = 0; i < 300; i++) {
            // Until the first pulse is seen, each step also sleeps 5 ms of real time, leaving work
            // started off the main thread time to post to the looper; after that the loop steps
            // without sleeping.
            if (pulses == 0) Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // Only off-to-on changes count, so a flash that stays on across several steps is one
            // pulse; three on-off cycles give 3.
            if (!on && ALLAVIO_FlashUtils.isFlashOn()) pulses++;
            on = ALLAVIO_FlashUtils.isFlashOn();
        }
        return pulses;
    }

    @Test
    public void notificationFromLauncherAppBlinksThreeTimes() throws Exception {
        assertEquals(3, pulsesAfterNotificationFrom("com.example.chat"));
        // After the last pulse the camera is expected released and the fake color service started.
        assertNull("camera released after the last pulse", ALLAVIO_FlashUtils.camera);
        assertEquals(ALLAVIO_FakeColorService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void noBlinkWithoutLauncherActivityOrWhileRinging() throws Exception {
        assertEquals(0, pulsesAfterNotificationFrom("com.example.sync"));
        // A new Telecom clears CallService's slots; the call it adds rings through CallService,
        // during which no blink is expected, and removing it should restore the three pulses.
        Telecom telecom = new Telecom();
        Call call = telecom.add("1", "7095550184", Call.STATE_RINGING);
        assertEquals("no blink while a call rings through CallService", 0, pulsesAfterNotificationFrom("com.example.chat"));
        telecom.remove(call);
        assertEquals("blinks again once the call is removed", 3, pulsesAfterNotificationFrom("com.example.chat"));
    }
}
