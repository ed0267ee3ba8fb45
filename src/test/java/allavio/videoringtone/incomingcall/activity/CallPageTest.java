/*
 * Drives the CallPage activity under Robolectric against Telecom calls built by reflection, whose
 * adapter is a dynamic proxy that writes each request into the telecom list as a "method [args]"
 * string. setUp clears the static call slots in CallService and the MyConstant singleton, stores
 * the flash and button preferences, and registers the default video with ShadowMediaPlayer. Each
 * test puts its calls into CallService.call1 or call2 before the page is built. It then clicks
 * through click(), which waits out the debounce first. Finally it checks the recorded Telecom
 * requests, view visibility and whether the page is finishing.
 */
package allavio.videoringtone.incomingcall.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.InCallAdapter;
import android.telecom.Phone;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.telecom.IInCallAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import allavio.videoringtone.incomingcall.R;
import allavio.videoringtone.incomingcall.my_utils.ALLAVIO_Constants;
import allavio.videoringtone.incomingcall.my_utils.ALLAVIO_SPUtils;
import allavio.videoringtone.incomingcall.service.CallService;
import allavio.videoringtone.incomingcall.vUtils.MyConstant;

/** CallPage, the other call screen, reaching its call through CallService.call1. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallPageTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /** What the page asked Telecom to do, as "method arg..." lines. */
    private final List<String> telecom = new ArrayList<>();
    /**
     * Shadows of every MediaPlayer created during a test, appended by the create listener set in
     * setUp; the first test takes the last entry as the page's video player.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // These statics live for the whole JVM, so without this reset a call or service from an
        // earlier test would still be visible to the page.
        CallService.call1 = null;
        CallService.call2 = null;
        CallService.callService = null;
        // Sets MyConstant's private static instance field to null by reflection, dropping whatever
        // an earlier test left in it.
        Field instance = MyConstant.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ALLAVIO_SPUtils sp = new ALLAVIO_SPUtils(app);
        // Flash is off and button set 1 is chosen; the first test expects the accept image from
        // assets call_button/01 because of this value.
        sp.save("IS_FLASH_CALL", false);
        sp.save("CALLER_BUTTONS", 1);
        // MediaInfo(3000, 0) gives the default video a 3000 ms duration and no preparation delay;
        // ShadowMediaPlayer rejects a data source it has no info or exception registered for.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(ALLAVIO_Constants.DEFAULT_VIDEO(app))),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /** A Telecom call as InCallService receives it, whose adapter records each request. */
    private Call call(String number, int state) throws Exception {
        // Each call on the proxy is recorded and answered with null, so every adapter request
        // succeeds; answering "tc@5551234" with video state 0, for example, is recorded as
        // "answerCall [tc@5551234, 0]".
        IInCallAdapter adapter = (IInCallAdapter) Proxy.newProxyInstance(IInCallAdapter.class.getClassLoader(),
                new Class<?>[]{IInCallAdapter.class}, (proxy, method, args) -> {
                    telecom.add(method.getName() + " " + Arrays.toString(args));
                    return null;
                });
        // The constructor is hidden, so it is reached by reflection; the Phone argument is passed
        // as null.
        Constructor<Call> constructor = Call.class.getDeclaredConstructor(Phone.class, String.class,
                InCallAdapter.class, String.class, int.class);
        constructor.setAccessible(true);
        Call call = constructor.newInstance(null, "tc@" + number, new InCallAdapter(adapter), app.getPackageName(), 30);
        // The handle is tel:<number>, which is where the page's number text comes from; the state
        // is set both in the details and on the call.
        shadowOf(call).setDetails(new Call.Details(state, "tc@" + number, Uri.fromParts("tel", number, null), 1, null, 1,
                null, 0, 0, null, 0, null, 0, null, null, null, 0, null, 0, 0, null));
        shadowOf(call).setState(state);
        return call;
    }

    /**
     * setup() runs create, start and resume, so the returned page is already laid out and visible.
     */
    private CallPage open(boolean incoming) {
        return Robolectric.buildActivity(CallPage.class, new Intent(app, CallPage.class).putExtra("ISINCOMING", incoming))
                .setup().get();
    }

    /** Clicks after the page's one-second debounce has passed. */
    private static void click(View view) {
        // Advancing 1100 ms of looper time puts the click past any one-second debounce;
        // performClick returns true only when a click listener is attached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 100 times, 30 ms apart (about 3 s of real time), and idles the main looper after
     * each sleep. This lets work finishing on other threads post its result back before the final
     * assert.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void incomingCallIsAnsweredAndControlledInCall() throws Exception {
        Call call = call("5551234", Call.STATE_RINGING);
        CallService.call1 = call;
        // A set-up CallService instance is needed because the mute and speaker checks below read
        // its call audio state.
        CallService.callService = Robolectric.setupService(CallService.class);
        CallPage page = open(true);

        assertEquals(View.VISIBLE, page.findViewById(R.id.layincomming).getVisibility());
        assertEquals("5551234", ((TextView) page.findViewById(R.id.tv_number)).getText().toString());
        // The page plays the video as soon as it opens, so the newest player must already have the
        // default video and be playing.
        ShadowMediaPlayer video = players.get(players.size() - 1);
        assertEquals(DataSource.toDataSource(app, Uri.parse(ALLAVIO_Constants.DEFAULT_VIDEO(app))), video.getDataSource());
        assertTrue(video.isReallyPlaying());
        ImageView accept = page.findViewById(R.id.iv_accept);
        Bitmap chosen = BitmapFactory.decodeStream(app.getAssets().open("call_button/01/accept.png"));
        // The accept image arrives later than setup, so the test waits until it matches the asset
        // pixel for pixel.
        waitFor(() -> accept.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) accept.getDrawable()).getBitmap().sameAs(chosen));

        click(accept);
        assertTrue(telecom.contains("answerCall [tc@5551234, 0]"));
        assertEquals(View.VISIBLE, page.findViewById(R.id.layoutgoing).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.layincomming).getVisibility());

        // The state is changed before each hold click so that the page sees ACTIVE and asks to
        // hold, then sees HOLDING and asks to unhold.
        shadowOf(call).setState(Call.STATE_ACTIVE);
        click(page.findViewById(R.id.btnhold));
        shadowOf(call).setState(Call.STATE_HOLDING);
        click(page.findViewById(R.id.btnhold));
        // Index 0 is the earlier answerCall, so the two hold requests sit at indexes 1 and 2.
        assertEquals(Arrays.asList("holdCall [tc@5551234]", "unholdCall [tc@5551234]"), telecom.subList(1, 3));

        click(page.findViewById(R.id.btnmute));
        assertTrue(CallService.callService.getCallAudioState().isMuted());
        click(page.findViewById(R.id.btnspeaker));
        assertEquals(CallAudioState.ROUTE_SPEAKER, CallService.callService.getCallAudioState().getRoute());

        click(page.findViewById(R.id.btnkeypad));
        View keypad = page.findViewById(R.id.laykeypad);
        assertEquals(View.VISIBLE, keypad.getVisibility());
        // Keypad keys are found by their tags; each press must both append to the shown digits and
        // send a DTMF tone for the same character.
        click(keypad.findViewWithTag("5"));
        click(keypad.findViewWithTag("*"));
        assertEquals("5*", ((TextView) page.findViewById(R.id.setkeynumber)).getText().toString());
        assertTrue(telecom.containsAll(Arrays.asList("playDtmfTone [tc@5551234, 5]", "playDtmfTone [tc@5551234, *]")));
        // With the keypad open, back only hides the keypad and leaves the page running.
        page.onBackPressed();
        assertEquals(View.GONE, keypad.getVisibility());
        assertFalse(page.isFinishing());
    }

    @Test
    public void aMissingThemeVideoIsNotReloadedOverAndOver() throws Exception {
        // A path whose data source throws IOException when set, standing for a theme file that has
        // been deleted.
        String missing = "/sdcard/Pictures/deleted.mp4";
        new ALLAVIO_SPUtils(app).save("SELECTED_THEME_PATH", missing);
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(missing)), new IOException("No such file"));
        // A player started before it is prepared reports an error, as on a device.
        ShadowMediaPlayer.setCreateListener((player, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        CallService.call1 = call("5551234", Call.STATE_RINGING);
        // Only create runs here; the loop check below needs no resumed page.
        Robolectric.buildActivity(CallPage.class, new Intent(app, CallPage.class).putExtra("ISINCOMING", true)).create();

        // The main looper gets 100 rounds to go idle; a page that keeps reloading the video never does.
        Handler main = new Handler(Looper.getMainLooper());
        // The runnable counts its own runs and posts itself again while the main looper still has
        // work. If the page keeps queueing reloads, the queue never drains and the count reaches
        // 100, which fails the test. Otherwise idle() returns once nothing is left.
        int[] rounds = {0};
        main.post(new Runnable() {
            @Override
            public void run() {
                if (++rounds[0] == 100) throw new AssertionError("the page keeps reloading the video");
                if (!shadowOf(Looper.getMainLooper()).isIdle()) main.post(this);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rejectedCallClosesThePageOnlyWhenNoCallIsLeft() throws Exception {
        CallService.call1 = call("5550000", Call.STATE_RINGING);
        CallPage page = open(true);

        click(page.findViewById(R.id.iv_reject));
        // A reject carries false and null after the call id, as the proxy records it.
        assertEquals("rejectCall [tc@5550000, false, null]", telecom.get(0));

        // Telecom removes the call while a waiting one still holds the second slot: the page stays.
        CallService.call1 = null;
        CallService.call2 = call("5550001", Call.STATE_RINGING);
        app.sendBroadcast(new Intent("incoming cut"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(page.isFinishing());

        // With both slots empty, the same broadcast must finish the page.
        CallService.call2 = null;
        app.sendBroadcast(new Intent("incoming cut"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.isFinishing());
    }

    @Test
    public void heldCallTakesOverThePageWhenTheActiveOneEnds() throws Exception {
        // The after-call dialog is switched off so that removing the first call does nothing
        // beyond the switch checked below.
        new ALLAVIO_SPUtils(app).save("IS_DIALOG", false);
        Call first = call("5551111", Call.STATE_ACTIVE);
        CallService.call1 = first;
        CallService.call2 = call("5553333", Call.STATE_HOLDING);
        CallPage page = open(false);

        // A freshly set-up service instance handles the removal; the held call must then be unheld
        // and its number must show in the outgoing layout.
        Robolectric.setupService(CallService.class).onCallRemoved(first);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("unholdCall [tc@5553333]", telecom.get(telecom.size() - 1));
        assertEquals("5553333", ((TextView) page.findViewById(R.id.tv_number_out)).getText().toString());
        assertFalse(page.isFinishing());
    }

    @Test
    public void callHeadShowsInTheBackgroundAndATapReturns() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        CallService.call1 = call("5552222", Call.STATE_ACTIVE);
        ActivityController<CallPage> controller = Robolectric.buildActivity(CallPage.class,
                new Intent(app, CallPage.class)).setup();
        // Activities started during setup are cleared, so the next started activity read below can
        // only come from the tap.
        shadowOf(app).clearNextStartedActivities();

        // Pausing the page with overlay permission granted adds the call head window; it is found
        // as the window view that contains layPRof.
        controller.pause();
        WindowManager windowManager = (WindowManager) controller.get().getSystemService(Context.WINDOW_SERVICE);
        View head = null;
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (view.findViewById(R.id.layPRof) != null) head = view;
        }
        assertTrue("call head window added", head != null);

        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart form a tap, which must start CallPage
        // again.
        head.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        head.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(CallPage.class.getName(), back.getComponent().getClassName());
    }
}
