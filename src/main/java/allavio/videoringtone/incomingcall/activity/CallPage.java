/*
 * Shows the phone-call screen for the call held in CallService.call1, in one of two modes chosen
 * by the ISINCOMING extra. Incoming mode plays a looping video behind accept and reject buttons,
 * may switch the ringer to vibrate and may blink the camera torch. Once a call is answered or
 * becomes active, the page switches itself to the in-call mode, which has a chronometer and hold,
 * mute, speaker and keypad controls. Call.Callback objects and a broadcast receiver keep the views
 * in step with the call state, and both are removed again in onDestroy. While the page is paused
 * and not finishing, a floating CallHead window stands in for it, and tapping that window reopens
 * the page.
 */
package allavio.videoringtone.incomingcall.activity;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.VideoProfile;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.yqritc.scalablevideoview.ScalableType;
import com.yqritc.scalablevideoview.ScalableVideoView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.ArrayList;

import allavio.videoringtone.incomingcall.R;
import allavio.videoringtone.incomingcall.my_utils.ALLAVIO_AssetsUtils;
import allavio.videoringtone.incomingcall.my_utils.ALLAVIO_Constants;
import allavio.videoringtone.incomingcall.my_utils.ALLAVIO_SPUtils;
import allavio.videoringtone.incomingcall.service.CallService;
import allavio.videoringtone.incomingcall.vUtils.CallHead;
import allavio.videoringtone.incomingcall.vUtils.ColorCallUtil;
import allavio.videoringtone.incomingcall.vUtils.MyConstant;
import allavio.videoringtone.incomingcall.vUtils.MyUtils;

public class CallPage extends AppCompatActivity {
    private static final String LOG_TAG = "AAA";

    /**
     * At most one of these two callbacks is registered on call1 at a time: manageStateIncomming
     * and manageStateOutgoing each remove the other one before adding their own.
     */
    MyCallBackIncomming myCallBackIncomming;
    MyCallBackOutgoing myCallBackOutgoing;

    Context cn = this;

    CircleImageView iv_profile;
    ImageView iv_reject, iv_accept;
    TextView tv_number, tv_name, tv_number_out, tv_name_out;
    ScalableVideoView scalableVideoView;
    String number = "", contactName = "Unknown";
    LinearLayout layincomming;

    LinearLayout linear_top;

    LinearLayout layoutgoing;

    CircleImageView iv_profile_out;
    TextView setkeynumber;
    ImageView iv_reject_out;

    ImageView btnmute, btnkeypad, btnhold, btnspeaker;
    LinearLayout laykeypad;
    LinearLayout layoutgoingbuttons;

    /**
     * Static, so the last resolved video path is shared by every instance of the page; playVideo
     * resolves it again on each call.
     */
    private static String PATH;

    /**
     * Registered in onCreate and removed in onDestroy. The actions are matched case-insensitively,
     * and a broadcast with a null action would throw here.
     */
    BroadcastReceiver receiverIncoming = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The ringer is restored only when IS_COLOR_SCREEN is off, because only then did
            // mainCreate change it. The page finishes only after both call slots in CallService
            // are empty, so it stays open while a second call remains.
            if (intent.getAction().equalsIgnoreCase("incoming cut")) {
                if (!sp.read("IS_COLOR_SCREEN", false))
                    setoldstate();
                if (CallService.call2 == null && CallService.call1 == null) {
                    finish();
                }
            } else if (intent.getAction().equalsIgnoreCase("update call")) {

                // Rebuilds the whole page from call1's current state. mainCreate first unregisters
                // the old callbacks, so rebuilding does not stack duplicate listeners on the call.
                if (CallService.call1 != null) {
                    mainCreate();
                    updateStateOutGoing(CallService.call1.getState(), CallService.call1);
                }
            }

        }
    };
    /**
     * Picks the mode: true shows the incoming layout. oncreateOugoing sets it to false, and it
     * never returns to true within this instance.
     */
    Boolean isincomming = false;
    Chronometer tv_timer_out;
    private AudioManager audioManager;
    private boolean stateMic = false;
    long callStartTime = 0;
    Handler timerHandler = new Handler();
    Runnable runnableTimer = new Runnable() {
        @Override
        public void run() {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && CallService.call1 != null) {
                callStartTime = CallService.call1.getDetails().getConnectTimeMillis();
            }
            String time = ColorCallUtil.getTimeFromSeconds((System.currentTimeMillis() - callStartTime) / 1000);
            tv_timer_out.setText("" + (time.length() > 9 ? "00:00" : time));
        }
    };
    public static UnifiedNativeAd unifiedNativeAd2 = null;
    private ALLAVIO_SPUtils sp;

    /**
     * Puts back the ringer mode that CallService saved in oldstate, undoing the switch to vibrate
     * made in mainCreate.
     */
    private void setoldstate() {
        audioManager.setRingerMode(CallService.oldstate);
    }
    /**
     * A proximity lock turns the screen off while the phone is held to the ear. It is created
     * lazily and set back to null on release, so the next start makes a new one.
     */
    private PowerManager.WakeLock mProximityWakeLock;
    /**
     * Called when the in-call layout appears and when the audio route returns to the earpiece. If
     * PowerManager is missing, the lock stays null, isHeld throws, and the exception is caught and
     * logged.
     */
    public void startProximitySensor() {
        try {
            PowerManager powerManager = (PowerManager) cn.getSystemService(Context.POWER_SERVICE);

            if (mProximityWakeLock == null && powerManager != null) {
                mProximityWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "color:Salut_ddd");
            }

            // The isHeld check keeps the lock from being acquired twice, so a single release in
            // removeProxmitySensor is enough to free it.
            if (!mProximityWakeLock.isHeld()) {
                mProximityWakeLock.acquire();
            }

        } catch (Exception e) {
            Log.e("", e.getMessage());
        }
    }

    /**
     * Called when audio moves to the speaker and in onDestroy. Any error is swallowed, so teardown
     * goes on regardless.
     */
    public void removeProxmitySensor() {
        try {
            if (mProximityWakeLock != null) {
                if (mProximityWakeLock.isHeld())
                    mProximityWakeLock.release();
                // Setting the field to null makes startProximitySensor build a fresh lock the next
                // time it runs.
                mProximityWakeLock = null;
            }
        } catch (Exception e) {

        }
    }

    /**
     * Sets up the window so it can appear over the lock screen, registers the call-event receiver,
     * reads the mode and finds the views shared by both modes. mainCreate then builds the
     * mode-specific part.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the layout extend under the system bars for the full-screen call design.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        );
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // API 27 and later use setShowWhenLocked and setTurnScreenOn. The older window flags are
        // added on every version as well, and any failure here is ignored so the page still opens.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setShowWhenLocked(true);
                setTurnScreenOn(true);

            }
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }catch (Exception e){}


        setContentView(R.layout.call_page);

        sp = new ALLAVIO_SPUtils(cn);

        // Both actions are handled by receiverIncoming; it must be unregistered in onDestroy to
        // avoid a leaked receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("incoming cut");
        filter.addAction("update call");
        registerReceiver(receiverIncoming, filter);

        // With no extra, the page starts in in-call (outgoing) mode.
        isincomming = getIntent().getBooleanExtra("ISINCOMING", false);
        audioManager = (AudioManager) cn.getSystemService(AUDIO_SERVICE);
        layoutgoing = findViewById(R.id.layoutgoing);
        layincomming = findViewById(R.id.layincomming);
        tv_timer_out = findViewById(R.id.tv_timer_out);


        // Must run after the three views above are assigned: both modes call
        // changeMainLayVisibility, and the in-call path also uses tv_timer_out.
        mainCreate();

    }

    /**
     * Converts the call's wall-clock connect time into the elapsedRealtime base a Chronometer
     * expects. For example, a wall time of 1,000,000 ms, a connect time of 940,000 ms and an
     * elapsedRealtime of 500,000 ms give 500,000 − 60,000 = 440,000, so the timer shows 01:00.
     * Below API 23, or with no call details, the result is 0. Before the call connects, the
     * connect time is 0, so the base comes out far in the past and may be negative.
     */
    public long getBaseTime() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (CallService.call1 != null && CallService.call1.getDetails() != null)
                return SystemClock.elapsedRealtime() - (System.currentTimeMillis() - CallService.call1.getDetails().getConnectTimeMillis());
        }
        return 0;
    }

    /**
     * Builds the page for the current mode and call1. It is safe to call again from the receiver
     * because it first detaches the callbacks it attached last time. The incoming path needs call1
     * to be non-null: manageStateIncomming dereferences it directly.
     */
    private void mainCreate() {
        // When call1 is null, the exception from unregisterCallback is swallowed here, and the
        // rebuild goes on.
        try {
            if (myCallBackOutgoing != null) {
                CallService.call1.unregisterCallback(myCallBackOutgoing);
                if (CallService.call2 != null) {
                    CallService.call2.unregisterCallback(myCallBackOutgoing);
                }
            }
            if (myCallBackIncomming != null) {
                CallService.call1.unregisterCallback(myCallBackIncomming);
                if (CallService.call2 != null) {
                    CallService.call2.unregisterCallback(myCallBackIncomming);
                }
            }
        } catch (Exception e) {
        }

        // The number is captured once per build. The call head created later keeps whatever value
        // the number had when that head was created.
        number = ColorCallUtil.getNumber(CallService.call1);
        if (isincomming) {
            try {
                // Switches to vibrate only when color-screen mode is off and the saved mode was
                // normal. A phone that was already silent or on vibrate keeps its mode.
                if(!sp.read("IS_COLOR_SCREEN", false))
                    if (CallService.oldstate != AudioManager.RINGER_MODE_SILENT && CallService.oldstate != AudioManager.RINGER_MODE_VIBRATE)
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
            } catch (Exception ignored) {}
            // The blink thread runs until destroyIncomming clears the field or the page finishes;
            // see blinkThread.
            if(sp.readBoolean("IS_FLASH_CALL")) {
                thread = blinkThread();
                thread.start();
            }

            // The callback must exist before manageStateIncomming registers it, and init must find
            // the views before resize and clickincomming use them.
            myCallBackIncomming = new MyCallBackIncomming();
            init();
            resize();
            clickincomming();
            manageStateIncomming();

            tv_number.setText(number);
            updateContactName(number, tv_name);
            updateContactPhoto(number, iv_profile);

            //Button
            ArrayList<String> list = ALLAVIO_AssetsUtils.listOfFiles(this, "call_button/" + String.format("%02d", sp.read("CALLER_BUTTONS", 0)));
            //show button
            ImageLoader.getInstance().displayImage("assets://" + list.get(0), iv_accept);
            // Button images come from the asset folder call_button/NN, where NN is CALLER_BUTTONS
            // padded to two digits; a value of 3 gives call_button/03. The first listed file goes
            // to accept and the second to reject, so the folder must hold at least two files.
            ImageLoader.getInstance().displayImage("assets://" + list.get(1), iv_reject);

        } else {
            myCallBackOutgoing = new MyCallBackOutgoing();
            oncreateOugoing();
        }

        changeMainLayVisibility();
    }

    /**
     * Loads the photo off the main thread and posts it back only when one is found, so the
     * layout's default image stays when the lookup returns null.
     */
    private void updateContactPhoto(final String number, final ImageView imageView) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The photo and name lookups each run on their own thread, so the two results may
                // arrive in either order.
                final Bitmap bitmap = ColorCallUtil.getContactPhoto(cn, number);
                if (bitmap != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageBitmap(bitmap);
                        }
                    });
                }
            }
        });
        thread.start();
    }

    /**
     * Unlike the photo, the name is posted even when it is null; TextView treats null as empty
     * text.
     */
    private void updateContactName(final String number, final TextView textView) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final String name = ColorCallUtil.getContactName(cn, number);
                // View changes must happen on the main thread, so the result is posted back
                // through runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        textView.setText(name);
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Shows the layout for the current mode. Only the incoming branch starts the ringtone video,
     * so calling this in in-call mode leaves the video alone.
     */
    void changeMainLayVisibility() {
        if (isincomming) {
            layincomming.setVisibility(View.VISIBLE);
            layoutgoing.setVisibility(View.GONE);
            playVideo();
        } else {
            layoutgoing.setVisibility(View.VISIBLE);
            layincomming.setVisibility(View.GONE);
        }
    }

    /**
     * Wires the in-call controls. The views must already be assigned by initOutgoing, and each
     * rebuild replaces the earlier listeners rather than adding to them.
     */
    private void clickrunning() {
        iv_reject_out.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (CallService.call1 != null) {
                    CallService.call1.disconnect();
                }
            }
        });

        // Hold and mute are both gated by MyConstant's clicked check; when it returns false the
        // tap is dropped.
        btnhold.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MyConstant.getInstance().clicked() == false)
                    return;
                if (CallService.call1 == null)
                    return;
                // The action is chosen from the call's current state rather than the button's
                // selected flag, so the two stay in step even after a hold made elsewhere.
                if (CallService.call1.getState() == Call.STATE_HOLDING) {
                    CallService.call1.unhold();
                    Log.e(LOG_TAG, "on unhold");
                    btnhold.setSelected(false);
                } else {
                    CallService.call1.hold();
                    Log.e(LOG_TAG, "on hold");
                    btnhold.setSelected(true);
                }
            }
        });

        btnmute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mute reads the service's current audio state and applies the opposite. The
                // button's selected state then mirrors the new value, so selected means muted.
                if (MyConstant.getInstance().clicked() == false || CallService.callService == null)
                    return;
                if (CallService.callService.getCallAudioState().isMuted()) {
                    CallService.callService.setMuted(false);
                    btnmute.setSelected(false);
                    Log.e(LOG_TAG, "unmute");

                } else {
                    CallService.callService.setMuted(true);
                    btnmute.setSelected(true);
                    Log.e(LOG_TAG, "mute");

                }
            }
        });
        // The speaker toggle also needs a non-null audio state, so before one is reported the tap
        // does nothing.
        btnspeaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MyConstant.getInstance().clicked() == false)
                    return;
                if (CallService.callService == null)
                    return;
                if (CallService.callService.getCallAudioState() == null)
                    return;

                // Going back to the earpiece re-acquires the proximity lock so the screen blanks
                // at the ear. Going to the speaker releases it so the screen stays on.
                if (CallService.callService.getCallAudioState().getRoute() == CallAudioState.ROUTE_SPEAKER) {
                    CallService.callService.setAudioRoute(CallAudioState.ROUTE_WIRED_OR_EARPIECE);
                    btnspeaker.setSelected(false);
                    startProximitySensor();
                } else {
                    CallService.callService.setAudioRoute(CallAudioState.ROUTE_SPEAKER);
                    btnspeaker.setSelected(true);
                    removeProxmitySensor();
                }
            }
        });
        // Swaps the control row for the keypad; onBackPressed swaps them back.
        btnkeypad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                laykeypad.setVisibility(View.VISIBLE);
                layoutgoingbuttons.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Bound from the layout's key views. Each view's tag holds the key text, which is appended to
     * the shown digits, and its last character is sent as DTMF; a tag of "5" adds "5" and sends
     * '5'.
     */
    public void onClickKeypadNumber(View view) {
        String keyText = view.getTag().toString();
        String typedNumber = setkeynumber.getText().toString() + keyText;
        setkeynumber.setText(typedNumber);
        // An empty tag would make charAt(-1) throw here.
        keypad(keyText.charAt(keyText.length() - 1));
    }

    /**
     * Starts and at once stops the tone, giving one short DTMF beep. Nothing is sent when call1 is
     * null.
     */
    public void keypad(char key) {
        if (CallService.call1 != null) {
            CallService.call1.playDtmfTone(key);
            CallService.call1.stopDtmfTone();
        }
    }

    /**
     * Maps a call state onto the in-call views. Any state not listed, such as STATE_HOLDING, only
     * stops the chronometer, which then keeps its last shown value.
     */
    void updateStateOutGoing(int state, Call call) {
        // Stopping first means only the ACTIVE branch restarts the timer; every other state leaves
        // it frozen or replaced by a text label.
        tv_timer_out.stop();
        // The base is computed again from the connect time, so repeated ACTIVE updates do not
        // reset the elapsed time shown.
        if (state == Call.STATE_ACTIVE) {
            long baseTime = getBaseTime();
            tv_timer_out.setBase(baseTime);
            Log.e(LOG_TAG, "time : " + baseTime);

            tv_timer_out.start();
            btnhold.setEnabled(true);
            btnkeypad.setEnabled(true);
            btnmute.setEnabled(true);
            btnhold.setSelected(false);
        } else if ((state == Call.STATE_DIALING)) {
            btnhold.setEnabled(false);
            btnkeypad.setEnabled(false);
            btnmute.setEnabled(false);
            tv_timer_out.setText(R.string.state_dialing);
        } else if (state == Call.STATE_CONNECTING) {
            btnhold.setEnabled(false);
            btnkeypad.setEnabled(false);
            btnmute.setEnabled(false);
            tv_timer_out.setText(R.string.state_connecting);
        } else if (state == Call.STATE_DISCONNECTED) {
            // The second stop is redundant after the one above, but harmless.
            tv_timer_out.setText(R.string.state_disconnected);
            tv_timer_out.stop();
        } else if (state == Call.STATE_RINGING) {
            btnhold.setEnabled(true);
            btnkeypad.setEnabled(true);
            btnmute.setEnabled(true);
            btnhold.setSelected(false);
        }
    }

    /**
     * Both manage methods require call1 to be non-null.
     */
    private void manageStateIncomming() {
        if (myCallBackOutgoing != null)
            CallService.call1.unregisterCallback(myCallBackOutgoing);
        CallService.call1.registerCallback(myCallBackIncomming);
    }

    /**
     * Swapping the callback means only updateStateOutGoing reacts to state changes from now on, so
     * DISCONNECTED shows a label instead of finishing the page.
     */
    private void manageStateOutgoing() {
        if (myCallBackIncomming != null)
            CallService.call1.unregisterCallback(myCallBackIncomming);
        CallService.call1.registerCallback(myCallBackOutgoing);
    }

    /**
     * Forwards each state change of call1 to the in-call views.
     */
    class MyCallBackOutgoing extends Call.Callback {
        @Override
        public void onStateChanged(Call call, int state) {
            super.onStateChanged(call, state);
            updateStateOutGoing(state, call);
        }
    }

    /**
     * Finishes the page when a ringing call ends. If the call turns active without the accept
     * button, it starts the timer and switches to in-call mode.
     */
    class MyCallBackIncomming extends Call.Callback {
        @Override
        public void onStateChanged(Call call, int state) {
            super.onStateChanged(call, state);
            if (state == Call.STATE_DISCONNECTED) {
                finish();
            } else if (state == Call.STATE_ACTIVE) {
                // oncreateOugoing below calls updateStateOutGoing, which sets the same base again,
                // so the timer does not jump.
                long baseTime = getBaseTime();
                Log.e(LOG_TAG, "time : " + baseTime);
                tv_timer_out.setBase(baseTime);
                tv_timer_out.start();
                destroyIncomming();
                oncreateOugoing();
            }
        }
    }

    /**
     * Reject sends no reply text, and the page itself stays open; the incoming callback finishes
     * it once the call reaches DISCONNECTED.
     */
    private void clickincomming() {
        iv_reject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!sp.read("IS_COLOR_SCREEN", false))
                    setoldstate();
                if (CallService.call1 != null) {
                    CallService.call1.reject(false, null);
                }
                destroyIncomming();
            }
        });
        iv_accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!sp.read("IS_COLOR_SCREEN", false))
                    setoldstate();
                // Switching to in-call mode before answer() means the layout is shown while the
                // call is still ringing. The outgoing callback, now registered, then catches the
                // ACTIVE transition.
                if (CallService.call1 != null) {
                    oncreateOugoing();
                    CallService.call1.answer(VideoProfile.STATE_AUDIO_ONLY);
                    // Before the call connects, getBaseTime can come out negative. In that case
                    // the base becomes now, so the timer starts at 00:00, and the later ACTIVE
                    // update replaces it with the real connect-based base.
                    long baseTime = getBaseTime();
                    if (baseTime < 0)
                        baseTime = SystemClock.elapsedRealtime();
                    Log.e(LOG_TAG, "time : " + baseTime);
                    tv_timer_out.setBase(baseTime);

                    tv_timer_out.start();
                }
                destroyIncomming();
            }
        });
    }


    /**
     * Tears down the ringing effects: ringer mode, video and torch. Clearing the field makes the
     * blink loop see thread != this and exit, turning the torch off and releasing the camera on
     * its own thread.
     */
    private void destroyIncomming() {
        if(!sp.read("IS_COLOR_SCREEN", false))
            setoldstate();
        if (scalableVideoView != null) {
            scalableVideoView.reset();
        }
        // The interrupt does not end the blink thread's sleep early; the loop stops on its next
        // check of the field.
        if (thread != null && thread.isAlive()) {
            thread.interrupt();
            thread = null;
        }
        turnOff();
    }

    /**
     * Sizes are passed to MyUtils.setsize in its own units. linear_top gets both a width and a
     * height, while the others get a single size.
     */
    private void resize() {
        MyUtils.setsize(cn, iv_profile, 320, true);

        MyUtils.setsize(cn, iv_accept, 180, true);
        MyUtils.setsize(cn, iv_reject, 180, true);
        MyUtils.setsize(cn, linear_top, 1080, 364, true);
    }

    private void init() {
        linear_top = findViewById(R.id.linear_top);
        iv_profile = findViewById(R.id.iv_profile);
        tv_number = findViewById(R.id.tv_number);
        tv_name = findViewById(R.id.tv_name);
        iv_accept = findViewById(R.id.iv_accept);
        iv_reject = findViewById(R.id.iv_reject);
        scalableVideoView = findViewById(R.id.videoview);
    }

    /**
     * Falls back to the default video when no theme path is saved. Preparation is asynchronous,
     * and the prepared listener starts playback.
     */
    private void playVideo() {
        PATH = sp.readString("SELECTED_THEME_PATH");
        // The saved path is parsed as a Uri, so it may be a file path or a content URI.
        if (PATH == null) {
            PATH = ALLAVIO_Constants.DEFAULT_VIDEO(cn);
        }
        Uri uri = Uri.parse(PATH);
        try {
            scalableVideoView.setDataSource(cn, uri);
            scalableVideoView.setScalableType(ScalableType.FIT_XY);
            scalableVideoView.invalidate();
            // The completion listener restarts playback, which makes the video loop until
            // destroyIncomming resets the view.
            scalableVideoView.prepare(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    scalableVideoView.start();
                }
            });
        } catch (IOException ignored) {
            // A missing or unreadable video leaves the view empty; starting the unprepared player
            // would only report an error, and the error listener would load the same path again.
            return;
        }
        // These listeners are added only after a successful prepare call; the early return above
        // skips them.
        scalableVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                scalableVideoView.start();
            }
        });
        // Any playback error reloads the same path from the start. Returning true marks the error
        // as handled, so no completion callback follows.
        scalableVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.i("SSS", "Error : " + what + " : " + extra);
                playVideo();
                return true;
            }
        });
        scalableVideoView.start();
    }

    // Call Head
    private CallHead callHead;

    /**
     * With async set, finishWindow runs on a new background thread. Both paths skip the removal
     * once the page is finishing, which leaves that case to onDestroy.
     */
    public void destroyCallHead(boolean async) {
        if (async && callHead != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (callHead != null && !isFinishing()) {
                        callHead.finishWindow();
                    }
                }
            }).start();
        } else if (callHead != null && !isFinishing()) {
            callHead.finishWindow();
        }
    }

    /**
     * Coming back to the foreground removes the floating head that onPause may have shown.
     */
    @Override
    protected void onResume() {
        super.onResume();

        destroyCallHead(true);
    }

    /**
     * The head is shown only when the page is going to the background, not when it is finishing.
     */
    @Override
    protected void onPause() {
        if (!isFinishing()) showCallHead(cn);
        super.onPause();
    }

    /**
     * Because run() is called rather than start(), setAsWindow runs on the calling thread, before
     * super.onPause returns.
     */
    public void showCallHead(Context context) {
        if (!isFinishing()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    getCallHead().setAsWindow();
                }
            }).run();
        }
    }

    /**
     * Builds the head lazily, once per page, using the number current at that moment.
     */
    public CallHead getCallHead() {
        if (callHead == null) {
            callHead = new CallHead(cn, number);

            callHead.setTapListener(new CallHead.OnTapListener() {
                @Override
                public void onReturnToCall() {
                    // The tap may arrive off the main thread, so returnToCall is posted to the
                    // main looper when needed.
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        returnToCall();
                    } else {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                returnToCall();
                            }
                        });
                    }
                }
            });
        }

        return callHead;
    }

    /**
     * Removes the head window, cleans it up, swallows any error, and then brings this page back to
     * the front.
     */
    private void returnToCall() {
        try {
            destroyCallHead(true);
            if (callHead != null) {
                callHead.cleanUp();
            }
        } catch (Exception e) {
        }

        startParentCallActivity(this, false);
    }

    /**
     * The first intent carries no ISINCOMING extra. A newly created page would therefore open in
     * in-call mode, while an existing one keeps its own mode. goParent only affects the second
     * intent.
     */
    public void startParentCallActivity(Context context, boolean goParent) {
        PendingIntent nextCallIntent = PendingIntent.getActivity(context, 0, new Intent(context, CallPage.class), PendingIntent.FLAG_UPDATE_CURRENT);
        if (nextCallIntent == null) {
            Intent callIntent = new Intent(context, CallPage.class);
            callIntent.putExtra("ISINCOMING", isincomming);
            if (goParent) {
                callIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            }

            nextCallIntent = PendingIntent.getActivity(context, 0, callIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // If the pending intent has been cancelled, the page is started directly with the current
        // mode.
        try {
            nextCallIntent.send();
        } catch (PendingIntent.CanceledException e) {
            context.startActivity(new Intent(context, CallPage.class).putExtra("ISINCOMING", isincomming));
        }
    }

    /**
     * Switches this page into in-call mode. Order matters: the views are found, then sized, then
     * wired, and only then does updateStateOutGoing touch the buttons. With no call1, only the
     * layout is shown.
     */
    void oncreateOugoing() {
        startProximitySensor();
        isincomming = false;
        changeMainLayVisibility();
        initOutgoing();
        resizeOutgoing();
        clickrunning();

        // The state update, callback registration and caller details are skipped without a call,
        // so the controls show their default state.
        if (CallService.call1 == null)
            return;
        updateStateOutGoing(CallService.call1.getState(), CallService.call1);
        manageStateOutgoing();

        tv_number_out.setText(number);
        updateContactName(number, tv_name_out);
        updateContactPhoto(number, iv_profile_out);
    }

    /**
     * Widths and heights for the profile image, the four control buttons and the end button,
     * handed to MyUtils.setsize.
     */
    private void resizeOutgoing() {
        MyUtils.setsize(cn, iv_profile_out, 266, true);
        MyUtils.setsize(cn, btnhold, 266, 218);
        MyUtils.setsize(cn, btnmute, 266, 218);
        MyUtils.setsize(cn, btnspeaker, 266, 218);
        MyUtils.setsize(cn, btnkeypad, 266, 218);
        MyUtils.setsize(cn, iv_reject_out, 326, 114);
    }


    /**
     * Finds the in-call views; laykeypad and setkeynumber are also used by onBackPressed and the
     * keypad handler.
     */
    private void initOutgoing() {
        iv_profile_out = findViewById(R.id.iv_profile_out);
        iv_reject_out = findViewById(R.id.iv_reject_out);
        tv_number_out = findViewById(R.id.tv_number_out);
        tv_name_out = findViewById(R.id.tv_name_out);
        btnmute = findViewById(R.id.btnmute);
        btnhold = findViewById(R.id.btnhold);
        btnspeaker = findViewById(R.id.btnspeaker);
        btnkeypad = findViewById(R.id.btnkeypad);
        laykeypad = findViewById(R.id.laykeypad);
        setkeynumber = findViewById(R.id.setkeynumber);
        layoutgoingbuttons = findViewById(R.id.layoutgoingbuttons);

        // Each entry into in-call mode starts with the control row shown and the keypad hidden.
        laykeypad.setVisibility(View.GONE);
        layoutgoingbuttons.setVisibility(View.VISIBLE);

    }


    /**
     * Releases what the page took: the proximity lock, the head window, the receiver and the call
     * callbacks.
     */
    @Override
    protected void onDestroy() {
        removeProxmitySensor();


        if (callHead != null) {
            callHead.finishWindow();
        }
        // receiverIncoming is assigned at construction, so this check always passes. Unregistering
        // relies on onCreate having registered it.
        if (receiverIncoming != null)
            unregisterReceiver(receiverIncoming);
        // The calls outlive the page, so their callbacks must not keep it or act on it.
        for (Call call : new Call[]{CallService.call1, CallService.call2}) {
            if (call != null) {
                call.unregisterCallback(myCallBackIncomming);
                call.unregisterCallback(myCallBackOutgoing);
            }
        }
        super.onDestroy();

    }

    /**
     * Back press never calls super, so it cannot leave the page; it only closes an open keypad.
     */
    @Override
    public void onBackPressed() {
        if (laykeypad != null && laykeypad.getVisibility() == View.VISIBLE) {
            laykeypad.setVisibility(View.GONE);
            layoutgoingbuttons.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Torch state: on tracks the last successful switch. mCamera and mParams are used on API 23
     * and below, and camManager and cameraId on newer versions.
     */
    private boolean on;
    private Camera mCamera;
    private Camera.Parameters mParams;
    private Thread thread;
    private CameraManager camManager;
    private String cameraId;
    //Thread blink
    private Thread blinkThread() {
        // Toggles the torch every 300 ms, so it is on for 300 ms and off for 300 ms. The loop runs
        // until the page finishes or no longer holds this thread, as when destroyIncomming()
        // clears the field. The sleep is not cut short by an interrupt, so the loop always ends
        // here and switches the torch off and releases the legacy camera itself.
        return thread = new Thread() {
            public void run() {
                try {
                    initializeCamera();
                    while (!isFinishing()
                            && thread == this) {
                        toggleFlashLight();
                        SystemClock.sleep(300);
                    }
                    turnOff();
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M && mCamera != null) {
                        mCamera.stopPreview();
                        mCamera.release();
                        mCamera = null;
                    }

                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        };

    }


    /**
     * API 23 and below open the legacy camera once and start its preview before any flash change.
     * Newer versions only look up the first camera id, leaving cameraId null if the lookup fails.
     */
    private void initializeCamera() {
        // The preview is started with a null surface.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            if (mCamera == null) {
                // Open the default i.e. the first rear facing camera.
                mCamera = Camera.open();
                try {
                    mCamera.setPreviewDisplay(null);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mCamera.startPreview();
            }
        } else {
            // The first id in the list is assumed to be the one with the torch. An empty list
            // throws and is caught here.
            camManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
            cameraId = null;
            try {
                cameraId = camManager.getCameraIdList()[0];
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Switches the torch on and sets on = true only on success, so a failure leaves
     * toggleFlashLight trying to turn it on again.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void turnOn() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            if (mCamera == null) {
                return;
            }
            // Reads the current parameters first so that only the flash mode changes.
            mParams = mCamera.getParameters();
            mParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            mCamera.setParameters(mParams);
            on = true;
        } else {
            try {
                // The camera id is read again on each call rather than reusing the value from
                // initializeCamera.
                cameraId = camManager.getCameraIdList()[0];
                camManager.setTorchMode(cameraId, true);
                on = true;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("AAA", " falsh error on" + e.toString());
            }
        }
    }


    /**
     * Switches the torch off. On the legacy path it returns early when mParams is still null,
     * which means turnOn never ran, and on is left as it was.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void turnOff() {

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            if (mCamera == null) {
                return;
            }
            // Only the legacy path changes the flash mode, and only when it is torch, avoiding a
            // needless setParameters call.
            if (mParams == null) {
                return;
            }
            mParams = mCamera.getParameters();

            if (mParams.getFlashMode()
                    .equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                mParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                mCamera.setParameters(mParams);
            }
            on = false;
        } else {
            try {
                // A null manager means the newer-version camera setup never ran, so there is no
                // torch to switch off.
                if (camManager == null) {
                    return;
                }

                try {
                    camManager.setTorchMode(cameraId, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                on = false;
            } catch (Exception e) {
                Log.e("AAA", "flash off error   " + e.toString());
            }
        }

    }

    /**
     * Alternates based on on; a failed turnOn leaves it false, so the next tick tries again.
     */
    public void toggleFlashLight() {
        try {
            if (!on) {
                turnOn();
            } else {
                turnOff();
            }
        } catch (Exception e) {
            Log.e("flashing", "" + e.toString());
        }
    }


    /**
     * Bounce curve f(t) = 1 − e^(−t/amplitude)·cos(frequency·t). It starts at 0 and settles toward
     * 1, and a smaller amplitude makes it settle faster.
     */
    class MyBounceInterpolator implements Interpolator {
        private double mAmplitude = 1;
        private double mFrequency = 10;

        MyBounceInterpolator(Context context, double amplitude, double frequency) {
            mAmplitude = amplitude;
            mFrequency = frequency;
        }

        /**
         * Worked example: with amplitude 0.2, frequency 20 and t = 1, e^−5 ≈ 0.0067 and cos 20 ≈
         * 0.408, so the result is about 0.997.
         */
        public float getInterpolation(float time) {
            return (float) (-1 * Math.pow(Math.E, -time / mAmplitude) *
                    Math.cos(mFrequency * time) + 1);
        }
    }


}
