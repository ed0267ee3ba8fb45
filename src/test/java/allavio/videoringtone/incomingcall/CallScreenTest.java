/*
 * Drives CallActivity2 through calls that are added and changed on the Telecom helper. Adding a
 * call leads to an activity start, and each test builds the screen from that started intent. The
 * tests check the outgoing-call layout and label, and the mute, speaker, dialpad and end buttons,
 * against the request strings Telecom records. They also check that the duration counter stands
 * still while a call is held and keeps a normal pace after it resumes or after a second call is
 * answered. Several tests sleep on real time, so each pace check allows one second either way.
 */
package allavio.videoringtone.incomingcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.telecom.Call;
import android.telecom.CallAudioState;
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

import allavio.videoringtone.incomingcall.service.Telecom;

/** An outgoing call and the in-call controls of CallActivity2. */
@RunWith(RobolectricTestRunner.class)
public class CallScreenTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * A new Telecom is made before each test, so recorded requests and call state never carry over
     * between tests.
     */
    private Telecom telecom;

    @Before
    public void setUp() {
        telecom = new Telecom();
    }

    @Test
    public void outgoingCallControls() throws Exception {
        Call call = telecom.add("1", "5557000", Call.STATE_DIALING);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The default passed to getBooleanExtra is true, so a missing extra also fails. The intent
        // must mark the call as not incoming explicitly.
        assertFalse(intent.getBooleanExtra("ISINCOMING", true));
        CallActivity2 screen = Robolectric.buildActivity(CallActivity2.class, intent).setup().get();
        TextView label = screen.findViewById(R.id.call_status_label);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ongoing_call_holder).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.incoming_call_holder).getVisibility());
        assertEquals(app.getString(R.string.dialing), label.getText().toString());

        telecom.update(call, Call.STATE_ACTIVE);
        // Polls up to 50 times, each round a 100 ms real sleep plus a main-looper idle, so about 5
        // s at most. It stops once the label leaves the dialing text and shows a 00:0x duration.
        for (int i = 0; i < 50 && !label.getText().toString().matches("00:0\\d"); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The loop pattern also accepts 00:00, but this pattern requires at least one counted
        // second. A duration of 10 s or more fails here too.
        assertTrue(label.getText().toString(), label.getText().toString().matches("00:0[1-9]"));

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        screen.findViewById(R.id.call_toggle_microphone).performClick();
        assertTrue(audio.isMicrophoneMute());
        // Each entry in requests is a method name followed by its arguments, as in mute true, so
        // these contains checks match exact text.
        assertTrue(telecom.requests.contains("mute true"));
        screen.findViewById(R.id.call_toggle_speaker).performClick();
        assertTrue(audio.isSpeakerphoneOn());
        // The expected string ends in null: the speaker route is requested with a null second
        // argument.
        assertTrue(telecom.requests.toString(), telecom.requests.contains("setAudioRoute " + CallAudioState.ROUTE_SPEAKER + " null"));

        screen.findViewById(R.id.call_dialpad).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.dialpad_wrapper).getVisibility());
        screen.findViewById(R.id.dialpad_5).performClick();
        // 1 is the id given to telecom.add, and 5 is the digit pressed.
        assertTrue(telecom.requests.toString(), telecom.requests.contains("playDtmfTone 1 5"));
        assertEquals("5", ((TextView) screen.findViewById(R.id.dialpad_input)).getText().toString());

        screen.findViewById(R.id.call_end).performClick();
        assertTrue(telecom.requests.toString(), telecom.requests.contains("disconnectCall 1"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void timerStandsStillWhileHeldAndKeepsItsPaceAfter() throws Exception {
        Call call = telecom.add("1", "5557000", Call.STATE_RINGING);
        ActivityController<CallActivity2> controller = Robolectric.buildActivity(CallActivity2.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        CallActivity2 screen = controller.get();
        telecom.update(call, Call.STATE_ACTIVE);
        // Polls getCallDuration with real sleeps only and no looper idling, for about 5 s at most,
        // until the value leaves 0.
        for (int i = 0; i < 50 && screen.getCallDuration() == 0; i++) Thread.sleep(100);
        assertTrue(screen.getCallDuration() >= 1);

        telecom.update(call, Call.STATE_HOLDING);
        // Gives the hold 200 ms to take effect before sampling. After that, the next 1.5 s must
        // add nothing to the counter.
        Thread.sleep(200);
        int held = screen.getCallDuration();
        Thread.sleep(1500);
        assertEquals(held, screen.getCallDuration());

        telecom.update(call, Call.STATE_ACTIVE);
        Thread.sleep(3000);
        int counted = screen.getCallDuration() - held;
        // The window of 2 to 4 around the 3 s slept allows one second of scheduling drift either
        // way.
        assertTrue("3 s counted as " + counted, counted >= 2 && counted <= 4);
        controller.destroy();
    }

    @Test
    public void answeringASecondCallKeepsTheTimersPace() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        Call first = telecom.add("1", "5551111", Call.STATE_RINGING);
        ActivityController<CallActivity2> controller = Robolectric.buildActivity(CallActivity2.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        CallActivity2 screen = controller.get();
        telecom.update(first, Call.STATE_ACTIVE);
        Call second = telecom.add("2", "5552222", Call.STATE_RINGING);
        // The click only presses the accept button. The test then applies the state changes
        // itself, first holding the first call and then activating the second.
        screen.findViewById(R.id.secondCallerAccept).performClick();
        telecom.update(first, Call.STATE_HOLDING);
        telecom.update(second, Call.STATE_ACTIVE);

        // Sampled only after the switch, so the check measures the pace on the second call, not
        // the total.
        int before = screen.getCallDuration();
        Thread.sleep(3000);
        int counted = screen.getCallDuration() - before;
        assertTrue("3 s counted as " + counted, counted >= 2 && counted <= 4);
        controller.destroy();
    }

    @Test
    public void endingAConferenceClosesTheScreen() {
        // The conference flag is written to MyPref before the screen is built, so it is already
        // set when CallActivity2 is created.
        app.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit().putBoolean("isConferenceCallActive", true).commit();
        Call call = telecom.add("1", "5551111", Call.STATE_RINGING);
        CallActivity2 screen = Robolectric.buildActivity(CallActivity2.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        telecom.update(call, Call.STATE_ACTIVE);

        screen.findViewById(R.id.call_end).performClick();
        // The DISCONNECTED update comes after the click. The assertions then require both the
        // disconnect request for call 1 and a finishing screen.
        telecom.update(call, Call.STATE_DISCONNECTED);
        assertTrue(telecom.requests.toString(), telecom.requests.contains("disconnectCall 1"));
        assertTrue(screen.isFinishing());
    }
}
