/*
 * Drives a ringing call through CallService with the Telecom harness and checks how the app
 * reacts: ringer mode and music volume, the call screen it starts, vibration, torch, contact name,
 * themed video, the notification's accept button, and the decline button that stops vibration and
 * torch. A second test checks that a number saved under "block" is refused before any call slot or
 * screen is set, while another number is kept. setUp makes a fresh Telecom, whose constructor
 * clears CallService's static slots, and then saves the preferences the assertions depend on.
 */
package allavio.videoringtone.incomingcall.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.telecom.Call;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVibrator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import allavio.videoringtone.incomingcall.CallActivity2;
import allavio.videoringtone.incomingcall.R;
import allavio.videoringtone.incomingcall.my_utils.ALLAVIO_SPUtils;
import allavio.videoringtone.incomingcall.vUtils.MyUtils;

/** Telecom hands CallService a ringing call. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
    /**
     * Robolectric's application for this test; preferences, system services and started activities
     * are all read from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Telecom telecom;

    @Before
    public void setUp() {
        // Telecom grants READ_CONTACTS and serves names from contacts, so the number mapped here
        // is expected to come back as the caller's name.
        telecom = new Telecom();
        telecom.contacts.put("5551234", "Alice");
        // The block list holds one number; blockListRejectsOnlyListedNumbers expects only that
        // exact number to be rejected, so 5550001, one digit away, must still get through.
        MyUtils.saveArrayList(app, new ArrayList<>(Arrays.asList("5550000")), "block");
        new ALLAVIO_SPUtils(app).save("IS_COLOR_SCREEN", false);
        // VOLUME 6 is the value later expected on STREAM_MUSIC once the call rings.
        new ALLAVIO_SPUtils(app).save("VOLUME", 6);
        // commit() writes synchronously, so the video path is stored before the call arrives; the
        // same path is later expected on the VideoView.
        app.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit().putString("uri_path", "/sdcard/theme.mp4").commit();
    }

    @Test
    public void ringingCallOpensCallScreenAndNotification() {
        CameraManager camera = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        List<Boolean> torch = new ArrayList<>();
        // Registered before the call arrives so the switch-on is recorded; every change is
        // appended, so the list keeps the full on/off history.
        camera.registerTorchCallback(new CameraManager.TorchCallback() {
            @Override
            public void onTorchModeChanged(String cameraId, boolean enabled) {
                torch.add(enabled);
            }
        }, null);
        // add() idles the main looper, so whatever CallService posts in response has already run
        // when the assertions start.
        telecom.add("1", "5551234", Call.STATE_RINGING);

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The call is expected to switch the ringer to vibrate and set the music stream to the
        // saved volume 6.
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The intent CallService fired is reused to build the screen, so the screen sees the same
        // extras, including ISINCOMING.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(CallActivity2.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("ISINCOMING", false));

        // setup() runs create, start and resume, so the views are filled before they are read.
        CallActivity2 screen = Robolectric.buildActivity(CallActivity2.class, intent).setup().get();
        ShadowVibrator vibrator = shadowOf((Vibrator) screen.getSystemService(Context.VIBRATOR_SERVICE));
        assertTrue(vibrator.isVibrating());
        // The torch list keeps every change, so containing true means the flash went on at some
        // point, even if it is off again now.
        assertTrue(torch.contains(true));
        assertEquals("Alice", ((TextView) screen.findViewById(R.id.name)).getText().toString());
        assertEquals("5551234", ((TextView) screen.findViewById(R.id.number)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.incoming_call_holder).getVisibility());
        assertEquals("/sdcard/theme.mp4", shadowOf((VideoView) screen.findViewById(R.id.video_view)).getVideoPath());

        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertNotNull(notification);
        // contentView is a RemoteViews; applying it inflates real views whose accept button can be
        // clicked, and the looper idle runs what the click sends. The adapter records name then
        // arguments, so answering call 1 with video state 0 reads "answerCall 1 0".
        View buttons = notification.contentView.apply(app, new FrameLayout(app));
        buttons.findViewById(R.id.notification_accept_call).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(telecom.requests.toString(), telecom.requests.contains("answerCall 1 0"));

        // Declining is expected to reject call 1 with false and a null message, finish the screen,
        // cancel the vibration and turn off the torch of camera "0", the camera Telecom installs.
        screen.findViewById(R.id.call_decline).performClick();
        assertTrue(telecom.requests.toString(), telecom.requests.contains("rejectCall 1 false null"));
        assertTrue(screen.isFinishing());
        assertTrue(vibrator.isCancelled());
        assertFalse(shadowOf(camera).getTorchMode("0"));
    }

    @Test
    public void blockListRejectsOnlyListedNumbers() {
        // A blocked number should cost exactly one request, leave call1 empty and start no screen.
        telecom.add("1", "5550000", Call.STATE_RINGING);
        assertEquals(Arrays.asList("rejectCall 1 false null"), telecom.requests);
        assertNull(CallService.call1);
        assertNull(shadowOf(app).getNextStartedActivity());

        // The request count staying at 1 shows nothing was sent for the unlisted number, and the
        // call is expected in call1.
        Call call = telecom.add("2", "5550001", Call.STATE_RINGING);
        assertEquals(1, telecom.requests.size());
        assertEquals(call, CallService.call1);
    }
}
