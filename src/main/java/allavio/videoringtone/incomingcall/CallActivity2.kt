/*
 * Runs the full-screen call UI: it rings with a muted, looping video taken from preferences, a
 * vibration waveform and a blinking flash, then drives the call through CallManager. onCreate
 * registers the broadcast receiver and the Call.Callback, starts the ring effects, wires the
 * buttons and renders the current state; each later state change of the registered call arrives in
 * updateCallState, which swaps the incoming and ongoing holders, schedules the seconds timer and
 * rebuilds the ongoing notification. Second calls and conferences share the call list and the
 * firstCall/secondCall fields of CallServiceForPieOrHigher with CallManager's current call, and
 * the conference flag persists in SharedPreferences. Ring effects are stopped by a block repeated
 * in most handlers, and each Timer runs at most one task, because neither a task nor a cancelled
 * timer can be scheduled again.
 */
package allavio.videoringtone.incomingcall

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.database.Cursor
import android.graphics.Bitmap
import android.hardware.Camera
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.Ringtone
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.ContactsContract
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.VideoProfile
import android.text.InputType
import android.util.Log
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.ImageView
import android.widget.RemoteViews
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import java.util.Locale
import java.util.Timer

import kotlinx.android.synthetic.main.activity_call2.*

import allavio.videoringtone.incomingcall.newservice.CallActionReceiver
import allavio.videoringtone.incomingcall.newservice.CallManager
import allavio.videoringtone.incomingcall.newservice.CallServiceForPieOrHigher
import allavio.videoringtone.incomingcall.newservice.Constants2
import allavio.videoringtone.incomingcall.newservice.SdkHelper
import allavio.videoringtone.incomingcall.newservice.addCharacter

/**
 * Holds the ring effects, timers and view state for one call screen; most fields below also have
 * plain public getters and setters.
 */
class CallActivity2 : AppCompatActivity() {
    /**
     * Set in onCreate to the first id in CameraManager's list on API levels above M, and used for
     * torch mode. It stays null on older levels or when the lookup throws.
     */
    private var mCameraId: String? = null
    var callDuration = 0
    var isHold = false
    /**
     * Set true only when endCall finishes the screen with exactly one call left in the service.
     */
    var isCallEnded = false
    /**
     * Read from preferences in onCreate, so a new instance of this screen picks up a conference
     * started earlier. It decides which timer runs, whether hold is allowed and what call_end
     * does.
     */
    var isConferenceCallActive = false
    var phoneNumber = ""
    var callerName=""
    /**
     * One id is used for both notify and cancel, so each rebuild replaces the ongoing notification
     * instead of adding another.
     */
    private val CALL_NOTIFICATION_ID = 1
    private var callContactAvatar: Bitmap? = null
    private var isSpeakerOn = false
    private var isMicrophoneOn = true
    /**
     * A java.util.Timer cannot be reused after cancel(), so once a call disconnects, any later
     * scheduling on this timer throws and is dropped by the surrounding try.
     */
    private var callTimer = Timer()
    private var callTimerTask: CallTimerUpdateTask? = null
    /**
     * Counterpart of callTimer for conference calls; cancelled when the conference ends or the
     * last call is removed.
     */
    private var callTimerForConference = Timer()
    private var callTimerTaskForConference: CallTimerUpdateTaskForConference? = null
    private var pref: SharedPreferences? = null
    private var editor: SharedPreferences.Editor? = null
    private var shake: Animation? = null
    private var mContext: Context? = null
    private var handler: Handler? = null
    /**
     * Vibration waveform as alternating off/on durations in ms: wait 0, vibrate 200, pause 1000,
     * vibrate 400, pause 1000. Repeat index 0 in onCreate loops the whole 2600 ms cycle until
     * cancel().
     */
    private var pattern = longArrayOf(0, 200, 1000, 400, 1000)
    private var runnable: Runnable? = null
    private var camera: Camera? = null
    /**
     * flashStopped is raised by FlashOff so the camera2 blink runnable stops toggling;
     * isFlashCheck tracks the torch on that path; isFlashOn tracks preview state on the older
     * Camera path.
     */
    private var flashStopped = false
    private var isFlashCheck = false
    private var isFlashOn = false
    /**
     * True when the enableFlash preference is 1; only then does startAction post the blink
     * runnable.
     */
    private var isFlashenable = false
    private var mCameraManager: CameraManager? = null
    private var params: Camera.Parameters? = null
    private var vibrate: Vibrator? = null
    private var ringtoneSound: Ringtone? = null
    private var mMediaPlayer: MediaPlayer? = null
    /**
     * Guards against registering the receiver twice and tells onDestroy whether to unregister it.
     */
    private var myReceiverIsRegistered = false
    /**
     * Proximity lock that turns the screen off near the ear; taken when a call goes active or
     * outgoing, released when the screen ends a single call.
     */
    private var proximityWakeLock: PowerManager.WakeLock? = null
    /**
     * Raised on STATE_HOLDING and cleared on STATE_ACTIVE; callStarted reads it to avoid
     * scheduling the seconds task again.
     */
    private var pauseTimer = false

    /**
     * Looked up fresh on each call, so it works with whichever Context is passed in.
     */
    fun getAudioManager(context: Context): AudioManager {
        return context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    fun getNotificationManager(context: Context): NotificationManager {
        return context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }
    fun getCallBroadcastReceiver() = callBroadcastReceiver

    fun getPauseTimer() = pauseTimer
    fun setPauseTimer(pauseTimer: Boolean) {
        this.pauseTimer = pauseTimer
    }
    fun getMContext() = mContext
    fun setMContext(mContext: Context?) {
        this.mContext = mContext
    }
    fun getShake() = shake
    fun setShake(shake: Animation?) {
        this.shake = shake
    }
    fun getHandler() = handler
    fun setHandler(handler: Handler?) {
        this.handler = handler
    }
    fun isFlashOn() = isFlashOn
    fun setFlashOn(flashOn: Boolean) {
        isFlashOn = flashOn
    }
    fun isFlashenable() = isFlashenable
    fun setFlashenable(flashenable: Boolean) {
        isFlashenable = flashenable
    }
    fun getPattern() = pattern
    fun setPattern(pattern: LongArray) {
        this.pattern = pattern
    }
    fun getRunnable() = runnable
    fun setRunnable(runnable: Runnable?) {
        this.runnable = runnable
    }
    fun getCamera() = camera
    fun setCamera(camera: Camera?) {
        this.camera = camera
    }
    fun isFlashStopped() = flashStopped
    fun setFlashStopped(flashStopped: Boolean) {
        this.flashStopped = flashStopped
    }
    fun isFlashCheck() = isFlashCheck
    fun setFlashCheck(flashCheck: Boolean) {
        isFlashCheck = flashCheck
    }
    fun getParams_2() = params
    fun setParams(params: Camera.Parameters?) {
        this.params = params
    }
    fun getRingtoneSound() = ringtoneSound
    fun setRingtoneSound(ringtoneSound: Ringtone?) {
        this.ringtoneSound = ringtoneSound
    }
    fun getMyReceiverIsRegistered() = myReceiverIsRegistered
    fun setMyReceiverIsRegistered(myReceiverIsRegistered: Boolean) {
        this.myReceiverIsRegistered = myReceiverIsRegistered
    }

    fun getPref() = pref
    fun setPref(pref: SharedPreferences?) {
        this.pref = pref
    }
    fun getEditor() = editor
    fun setEditor(editor: SharedPreferences.Editor?) {
        this.editor = editor
    }
    /**
     * Registered with CallManager in onCreate and again whenever the current call is switched;
     * each state change of the registered call is routed into updateCallState.
     */
    private val callCallback = object : Call.Callback() {
        override fun onStateChanged(call: Call, state: Int) {
            super.onStateChanged(call, state)
            updateCallState(state)
        }
    }
    /**
     * Receives in-app call events and dispatches on the callStatus extra: onCallAdded shows the
     * second-caller panel, dialing records the second call, and onCallRemoved closes the screen
     * once no calls remain. Any exception in the handler is swallowed.
     */
    private val callBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            try {
            // The nullable String equals extension returns false here when the intent or its
            // action is null, so such broadcasts are ignored.
            if (intent?.action.equals("com.mycompany.myapp.SOME_MESSAGE24", false)) {
                if (intent?.getStringExtra("callStatus").equals("onCallAdded", false)) {
                    showSecondCallerLayout();

                } else if (intent?.getStringExtra("callStatus").equals("dialing", false)) {
                    Log.d("secondCall",  "secondCall123");
                    addSecondCall();
                } else if (intent?.getStringExtra("callStatus").equals("onCallRemoved", false)) {
                    // This loop only logs the number of each call still active; nothing in the UI
                    // changes from it.
                    for (call in CallServiceForPieOrHigher.getCallServiceForPieOrHigher().getCalls()) {
                        if(call.state==Call.STATE_ACTIVE){
                            val otherPerson = call.details.handle
                            Log.d("actiove123", otherPerson.schemeSpecificPart);
                        }

                    }

                    // When the service has no calls left, the notification, the conference timer
                    // and the persisted conference flag are cleared before the screen finishes.
                    if (CallServiceForPieOrHigher.getCallServiceForPieOrHigher().getCalls().size == 0) {
                        getNotificationManager(this@CallActivity2).cancel(CALL_NOTIFICATION_ID)
                        callTimerForConference.cancel()
                        isConferenceCallActive = false
                        // The flag is written back so that the next instance of this screen does
                        // not start in conference mode.
                        editor!!.putBoolean("isConferenceCallActive", false)
                        editor!!.apply()
                        finish()
                    }
                    // Runs whether or not the screen was finished above, so the panel is hidden
                    // for every removed call.
                    hideSecondCallLayout()
                }
            }
        } catch (e: Exception) {
            }
        }
    }

    /**
     * Sets up one call screen. Its order matters: preferences and the callback come before
     * updateCallState, and buttons come before the state is rendered, because the handlers and
     * views must exist when the first state is drawn.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_call2)
        mMediaPlayer = MediaPlayer()
        Log.i("TAG1234", "onCreate: CALL ")
        MyApplication.needToShow=false
        mContext = this.applicationContext
        // Registered early so call-added and call-removed broadcasts reach this screen during the
        // rest of setup.
        registerReceiver()
        // These window flags let the call screen show over the lock screen, wake the display and
        // keep it on while ringing.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
        pref = getSharedPreferences(Constants2.myPref, Context.MODE_PRIVATE)
        editor = pref!!.edit()
        // Must be read before updateOtherPersonsInfo and updateCallState, which both branch on it.
        isConferenceCallActive = pref!!.getBoolean("isConferenceCallActive", false)
        // Puts audio into in-call mode; endCall restores MODE_NORMAL when the last call ends.
        getAudioManager(this).mode = AudioManager.MODE_IN_CALL
        CallManager.registerCallback(callCallback)
        // Both settings default to 1, so vibration and flash are on unless a preference turned
        // them off.
        val enablevibrate = pref!!.getInt("enableVibrate", 1)
        val enableFlash = pref!!.getInt("enableFlash", 1)
        vibrate = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        handler = Handler()
        isFlashenable = enableFlash == 1
        // setFlash runs before the camera manager and id are set below. That works because
        // startAction only posts the runnable, and the main looper runs it after onCreate returns.
        setFlash()
        if (enablevibrate == 1) {
            // Repeat index 0 restarts the pattern from its first entry, so vibration continues
            // until a handler calls cancel().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) vibrate!!.vibrate(
                VibrationEffect.createWaveform(
                    pattern,
                    0
                )
            ) else vibrate!!.vibrate(pattern, 0)
        } else {
            vibrate!!.cancel()
        }
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                mCameraManager = getSystemService(CAMERA_SERVICE) as CameraManager
                // Throws if the device lists no cameras; the catch then leaves mCameraId null.
                mCameraId = mCameraManager!!.cameraIdList[0]
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        initButtons()
        updateOtherPersonsInfo()
        updateCallState(CallManager.getState())
        // The video path comes from the uri_path preference, with an empty default when it was
        // never set.
        val source = pref!!.getString("uri_path", "")
        video_view.setVideoPath(source)
        // The video is muted so it adds no sound while ringing, and it restarts on completion so
        // it loops for as long as the screen shows.
        video_view.setOnPreparedListener { mediaPlayer ->
            mediaPlayer.setVolume(0f, 0f)
            video_view.start()
        }
        video_view.setOnCompletionListener {
            video_view.start()
        }

        // Values 0 to 4 pick one of the five button themes and their animation. Any other value
        // keeps the images from the layout and shakes them.
        val buttonTheme = pref!!.getInt("anim", 0)



        // Selecting the view lets a marquee-ellipsized TextView scroll a long name.
        name.isSelected =true


        if (buttonTheme == 0) {
            shake = AnimationUtils.loadAnimation(mContext, R.anim.blink);
            call_accept.setImageResource(R.drawable.theme1_call);
            secondCallerAccept.setImageResource(R.drawable.theme1_call);
            call_decline.setImageResource(R.drawable.theme1_end);
            secondCallerReject.setImageResource(R.drawable.theme1_end);
        }

        if (buttonTheme == 1) {
            shake = AnimationUtils.loadAnimation(mContext, R.anim.bounce);
            call_accept.setImageResource(R.drawable.theme2_call);
            secondCallerAccept.setImageResource(R.drawable.theme2_call);
            call_decline.setImageResource(R.drawable.theme2_end);
            secondCallerReject.setImageResource(R.drawable.theme2_end);
        }


        if (buttonTheme == 2) {
            shake = AnimationUtils.loadAnimation(mContext, R.anim.fadein);
            call_accept.setImageResource(R.drawable.theme3_call);
            secondCallerAccept.setImageResource(R.drawable.theme3_call);
            call_decline.setImageResource(R.drawable.theme3_end);
            secondCallerReject.setImageResource(R.drawable.theme3_end);
        }

        if (buttonTheme == 3) {
            shake = AnimationUtils.loadAnimation(mContext, R.anim.rotate);
            call_accept.setImageResource(R.drawable.theme4_call);
            secondCallerAccept.setImageResource(R.drawable.theme4_call);
            call_decline.setImageResource(R.drawable.theme4_end);
            secondCallerReject.setImageResource(R.drawable.theme4_end);
        }

        if (buttonTheme == 4) {
            shake = AnimationUtils.loadAnimation(mContext, R.anim.shake);
            call_accept.setImageResource(R.drawable.theme5_call);
            secondCallerAccept.setImageResource(R.drawable.theme5_call);
            call_decline.setImageResource(R.drawable.theme5_end);
            secondCallerReject.setImageResource(R.drawable.theme5_end);
        }

        shake = shake ?: AnimationUtils.loadAnimation(this, R.anim.shake)
        // Both buttons start the same Animation instance, so they move in step.
        call_accept.startAnimation(shake)
        call_decline.startAnimation(shake)

    }





    /**
     * Maps a call state to the UI, for example STATE_RINGING shows the incoming holder and labels
     * it is_calling, while STATE_DISCONNECTED goes through endCall. It then applies the conference
     * layout if that mode is on and rebuilds the notification.
     */
    private fun updateCallState( state: Int) {
        Log.d("size123",state.toString())
        when (state) {
            Call.STATE_DIALING, Call.STATE_CONNECTING -> {
                blackLayout.beVisible()
                initOutgoingCallUI()
            }
            Call.STATE_RINGING -> {
                callRinging()
            }
            Call.STATE_DISCONNECTED -> endCall()
            // Holding only raises pauseTimer; no view changes here.
            Call.STATE_HOLDING->{
                pauseTimer=true
            }
            Call.STATE_ACTIVE->{
                blackLayout.beVisible()
                // callStarted runs before pauseTimer is cleared, so a call returning from hold
                // still sees the flag set and does not schedule the task again.
                callStarted()
                pauseTimer=false

            }
        }

        // Cancelling here makes the timer unusable for the rest of this activity.
        if (state == Call.STATE_DISCONNECTED || state == Call.STATE_DISCONNECTING) {
            callTimer.cancel()
        }

        // States other than ringing and dialing leave the status label as it was.
        val statusTextId = when (state) {
            Call.STATE_RINGING -> R.string.is_calling
            Call.STATE_DIALING -> R.string.dialing
            else -> 0
        }

        if (statusTextId != 0) {
            call_status_label.text = getString(statusTextId)
        }

        if (isConferenceCallActive ) {

            // The one conference task is scheduled on the first change; scheduling it again, or
            // after the timer was cancelled, throws IllegalStateException, which is dropped here.
            try {
                // The conference task is built from the first call in the service list at that
                // moment; an empty list throws and is dropped like a repeat schedule.
                callTimerForConference.scheduleAtFixedRate(
                    getCallTimerUpdateTaskForConference(CallServiceForPieOrHigher.getCallServiceForPieOrHigher().getCalls()[0]),
                    1000,
                    1000)
            } catch (ignored: Exception) {
            }

            // In conference mode the number line is hidden and the ongoing controls are forced
            // visible on every state change.
            incoming_call_holder.beGone()
            findViewById<TextView>(R.id.number).visibility = View.GONE
            ongoing_call_holder.beVisible()
        }

        // Rebuilt on every state change so the notification's accept button follows the ringing
        // state.
        setupNotification()
    }

    /**
     * Wires every control. Most handlers stop vibration and flash before their try, so those
     * effects end even when a later step in the try throws.
     */
    private fun initButtons() {

        // The call is ended first, then the ring effects and media player are stopped and
        // released.
        call_decline.setOnClickListener {
            endCall()
            vibrate!!.cancel()
            FlashOff()
            try {
                ringtoneSound!!.stop()
                vibrate!!.cancel()
                FlashOff()
                if (mMediaPlayer != null) {
                    mMediaPlayer!!.stop()
                    mMediaPlayer!!.release()
                    mMediaPlayer = null
                }
            } catch (ignored: Exception) {
            }
        }

        // Effects are stopped before acceptCall and again in the try, which also releases the
        // media player.
        call_accept.setOnClickListener {
            vibrate!!.cancel()
            FlashOff()
            acceptCall()
            try {
                ringtoneSound!!.stop()
                vibrate!!.cancel()
                FlashOff()
                if (mMediaPlayer != null) {
                    mMediaPlayer!!.stop()
                    mMediaPlayer!!.release()
                    mMediaPlayer = null
                }
            } catch (ignored: Exception) {
            }
        }
        // Mute, speaker and dialpad taps also run the ring-stop block, so any of them silences
        // ringing.
        call_toggle_microphone.setOnClickListener {
            toggleMicrophone()
            vibrate!!.cancel()
            FlashOff()
            try {
                ringtoneSound!!.stop()
                vibrate!!.cancel()
                FlashOff()
                if (mMediaPlayer != null) {
                    mMediaPlayer!!.stop()
                    mMediaPlayer!!.release()
                    mMediaPlayer = null
                }
            } catch (ignored: Exception) {
            }
        }
        call_toggle_speaker.setOnClickListener {
            toggleSpeaker()
            vibrate!!.cancel()
            FlashOff()
            try {
                ringtoneSound!!.stop()
                vibrate!!.cancel()
                FlashOff()
                if (mMediaPlayer != null) {
                    mMediaPlayer!!.stop()
                    mMediaPlayer!!.release()
                    mMediaPlayer = null
                }
            } catch (ignored: Exception) {
            }
        }
        call_dialpad.setOnClickListener {
            toggleDialpadVisibility()
            vibrate!!.cancel()
            FlashOff()
            try {
                ringtoneSound!!.stop()
                vibrate!!.cancel()
                FlashOff()
                if (mMediaPlayer != null) {
                    mMediaPlayer!!.stop()
                    mMediaPlayer!!.release()
                    mMediaPlayer = null
                }
            } catch (ignored: Exception) {
            }
        }



        // Closing the dialpad restores the three controls that toggleDialpadVisibility hid.
        findViewById<ImageView>(R.id.dialpad_close).setOnClickListener {
            dialpad_wrapper.beGone()
            call_toggle_microphone.beVisible()
            call_toggle_speaker.beVisible()
            call_dialpad.beVisible()
            vibrate!!.cancel()
            FlashOff()
            try {
                ringtoneSound!!.stop()
                vibrate!!.cancel()
                FlashOff()
                if (mMediaPlayer != null) {
                    mMediaPlayer!!.stop()
                    mMediaPlayer!!.release()
                    mMediaPlayer = null
                }
            } catch (ignored: Exception) {
            }
        }

        // This close button also hides itself along with the dialpad.
        findViewById<ImageView>(R.id.close_dialpad123).setOnClickListener {
            dialpad_wrapper.beGone()
            close_dialpad123.beGone()
            call_toggle_microphone.beVisible()
            call_toggle_speaker.beVisible()
            call_dialpad.beVisible()
            vibrate!!.cancel()
            FlashOff()
        }

        // In conference mode every call is disconnected and the persisted flag is cleared;
        // otherwise only the current call goes through endCall.
        call_end.setOnClickListener {
            vibrate!!.cancel()
            FlashOff()
            if (isConferenceCallActive) {
                endConferenceCall()
                editor!!.putBoolean("isConferenceCallActive", false)
                editor!!.apply()
            } else {
                endCall()
            }
        }

        // Together these keep the soft keyboard and the text cursor out of the dialpad field, so
        // digits arrive only from the keypad buttons.
        disableSoftInputFromAppearing(dialpad_input)
        dialpad_input.setShowSoftInputOnFocus(false)
        dialpad_input.setFocusable(View.NOT_FOCUSABLE)
        dialpad_input.inputType = InputType.TYPE_NULL
        // keeps the text selection menu from showing on the dialpad input
        dialpad_input.customSelectionActionModeCallback = object : ActionMode.Callback {
            override fun onCreateActionMode(mode: ActionMode?, menu: Menu?) = false
            override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?) = false
            override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?) = false
            override fun onDestroyActionMode(mode: ActionMode?) {}
        }

        // Each key sends a DTMF tone through CallManager.keypad and echoes the character into the
        // input field.
        dialpad_0_holder.setOnClickListener { dialpadPressed('0') }
        dialpad_1.setOnClickListener { dialpadPressed('1') }
        dialpad_2.setOnClickListener { dialpadPressed('2') }
        dialpad_3.setOnClickListener { dialpadPressed('3') }
        dialpad_4.setOnClickListener { dialpadPressed('4') }
        dialpad_5.setOnClickListener { dialpadPressed('5') }
        dialpad_6.setOnClickListener { dialpadPressed('6') }
        dialpad_7.setOnClickListener { dialpadPressed('7') }
        dialpad_8.setOnClickListener { dialpadPressed('8') }
        dialpad_9.setOnClickListener { dialpadPressed('9') }
        // A long press on 0 sends '+'; returning true consumes the press, so the click handler
        // does not also send '0'.
        dialpad_0_holder.setOnLongClickListener { dialpadPressed('+');true }
        dialpad_asterisk.setOnClickListener { dialpadPressed('*') }
        dialpad_hashtag.setOnClickListener { dialpadPressed('#') }
    }



    /**
     * Hold is refused in conference mode; otherwise it flips between hold and unhold on
     * CallManager's current call, with isHold tracking only the toggles made from this screen.
     */
    private fun toggleHold() {
        if (isConferenceCallActive) {
            Toast.makeText(applicationContext, "Can't hold", Toast.LENGTH_SHORT).show()
        } else {

            if (isHold) {
                CallManager.getCall()!!.unhold()
                isHold = false
            } else {
                CallManager.getCall()!!.hold()
                isHold = true


            }
        }

    }

    /**
     * Flips the speaker at two levels: AudioManager's speakerphone flag and the InCallService
     * audio route, which goes to the earpiece when the speaker is turned off.
     */
    private fun toggleSpeaker() {
        isSpeakerOn = !isSpeakerOn
        val drawable =
            if (isSpeakerOn) R.drawable.volume_unpressed else R.drawable.volume_pressed
        findViewById<ImageView>(R.id.call_toggle_speaker).setImageDrawable(getDrawable(drawable))
        getAudioManager(this).isSpeakerphoneOn = isSpeakerOn

        val route = if (isSpeakerOn) CallAudioState.ROUTE_SPEAKER else CallAudioState.ROUTE_EARPIECE
        CallManager.getInCallService()?.setAudioRoute(route)

    }

    /**
     * Mute is the inverse of isMicrophoneOn and is set both on AudioManager and through the
     * InCallService.
     */
    private fun toggleMicrophone() {
        isMicrophoneOn = !isMicrophoneOn
        val drawable =
            if (isMicrophoneOn) R.drawable.mute_pressed else R.drawable.mute_unpressed
        findViewById<AppCompatImageView>(R.id.call_toggle_microphone).setImageDrawable(
            getDrawable(drawable)
        )
        getAudioManager(this).isMicrophoneMute = !isMicrophoneOn
        CallManager.getInCallService()?.setMuted(!isMicrophoneOn)
    }

    /**
     * The controls become INVISIBLE rather than GONE while the dialpad shows, so they keep their
     * space in the layout.
     */
    private fun toggleDialpadVisibility() {
        if (dialpad_wrapper.isVisible()) {
            dialpad_wrapper.beGone()
            findViewById<ImageView>(R.id.close_dialpad123).beGone()
            call_toggle_microphone.beVisible()
            call_toggle_speaker.beVisible()

            call_dialpad.beVisible()
        } else {
            dialpad_wrapper.beVisible()
            findViewById<ImageView>(R.id.close_dialpad123).beVisible()
            call_toggle_microphone.beInvisible()
            call_toggle_speaker.beInvisible()
            call_dialpad.beInvisible()
        }
    }
    /**
     * Fills the name and number views from CallManager's current call and returns early without
     * one. In conference mode it shows both numbers joined as "111 , 222" under a fixed title. Any
     * exception, such as a missing second call, is swallowed and leaves the views as they were.
     */
    private fun updateOtherPersonsInfo() {
        if (CallManager.getCall() == null) {
            return
        }
        try {
            if (isConferenceCallActive) {
                var otherPerson = CallManager.getCall()!!.details.handle.schemeSpecificPart

                otherPerson = "$otherPerson , "+CallServiceForPieOrHigher.secondCall!!.details.handle.schemeSpecificPart

                findViewById<TextView>(R.id.number).text = otherPerson

                findViewById<TextView>(R.id.name).text = "Conference Call"

            } else {



                phoneNumber = CallManager.getCall()!!.details.handle.schemeSpecificPart
                // An empty handle shows the unknown_caller string instead of a blank line.
                findViewById<TextView>(R.id.number).text =
                    phoneNumber.ifEmpty { getString(R.string.unknown_caller) }

                findViewById<TextView>(R.id.name).text= getContactName(phoneNumber,applicationContext)

                // Read back from the view after the lookup, so it holds "Unknown" when no contact
                // matched.
                callerName = findViewById<TextView>(R.id.name).text.toString()
            }
        } catch (e: Exception) {
        }
    }
    /**
     * Queries ContactsContract.PhoneLookup with the encoded number and returns the DISPLAY_NAME of
     * the first row. It returns "Unknown" when the cursor is null, has no rows, or the query
     * throws.
     */
    fun getContactName(phoneNumber: String?, context: Context): String {
        var contactName = "Unknown"

        try {
            val uri: Uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber))
            val projection = arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME)
            val cursor: Cursor? = context.getContentResolver().query(uri, projection, null, null, null)
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    contactName = cursor.getString(0)
                }
                cursor.close()
            }
        }
        catch (e:Exception){

        }

        return contactName
    }

    /**
     * Shows the ongoing overlay and answers through CallManager, then stops the ring effects and
     * releases the media player.
     */
    private fun acceptCall() {
        blackLayout.beVisible()
        call_status_label.beVisible()
        // Setting the call for each entry in turn leaves the last call in the service list as the
        // current one, and that is the call accept() answers.
        for (c in CallServiceForPieOrHigher.getCallServiceForPieOrHigher().getCalls()) {
            CallManager.setCall(c)
        }
        CallManager.accept()

        try {
            ringtoneSound!!.stop()
            vibrate!!.cancel()
            FlashOff()
            if (mMediaPlayer != null) {
                mMediaPlayer!!.stop()
                mMediaPlayer!!.release()
                mMediaPlayer = null
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * Used for dialing and connecting states: it stops the ring effects, takes the proximity lock
     * and switches straight to the ongoing holder.
     */
    private fun initOutgoingCallUI() {
        vibrate!!.cancel()
        FlashOff()
        initProximitySensor()
        incoming_call_holder.beGone()
        ongoing_call_holder.beVisible()

        try {
            ringtoneSound!!.stop()
            vibrate!!.cancel()
            FlashOff()
            if (mMediaPlayer != null) {
                mMediaPlayer!!.stop()
                mMediaPlayer!!.release()
                mMediaPlayer = null
            }
        } catch (ignored: Exception) {
        }
    }

    private fun callRinging() {

        incoming_call_holder.beVisible()
    }

    /**
     * Switches to the ongoing layout for an active call and starts the seconds task, unless a
     * conference is active or the call is coming back from hold.
     */
    private fun callStarted() {
        initProximitySensor()
        incoming_call_holder.beGone()
        ongoing_call_holder.beVisible()

        try {
            // A call coming back from hold keeps its paused task rather than adding a second one.
            if (!isConferenceCallActive && !pauseTimer) {
                callTimer.scheduleAtFixedRate(getCallTimerUpdateTask(), 1000, 1000)
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * The screen's one task, built on the first call. A TimerTask can be scheduled only once, so
     * scheduling it again throws IllegalStateException, which the callers' try drops: however often
     * a call becomes active, one task counts the seconds.
     */
    private fun getCallTimerUpdateTask() =
        callTimerTask ?: CallTimerUpdateTask(this).also { callTimerTask = it }

    /**
     * Built once with the call passed on the first request; later requests return that same task
     * and ignore their argument.
     */
    private fun getCallTimerUpdateTaskForConference(call: Call) =
        callTimerTaskForConference ?: CallTimerUpdateTaskForConference(this, call).also { callTimerTaskForConference = it }

    /**
     * Disconnects every call the service holds, stops the conference timer and closes the screen.
     */
    fun endConferenceCall() {
        for (call in CallServiceForPieOrHigher.getCallServiceForPieOrHigher()
            .getCalls()) {
            call.disconnect()
        }
        callTimerForConference.cancel()
        finish()
    }

    /**
     * Rejects the current call and unregisters the callback, then branches on how many calls the
     * service still lists. With one call it disconnects it, cleans up and finishes; with more, it
     * switches to the second call; with none, it just finishes.
     */
    private fun endCall() {
        Log.d("Endcall123","Endcall123")
        CallManager.reject()
        CallManager.unregisterCallback(callCallback)

        if (CallServiceForPieOrHigher.getCallServiceForPieOrHigher().getCalls().size == 1) {
            callTimer.cancel()
            val call: Call = CallServiceForPieOrHigher.getCallServiceForPieOrHigher().getCalls().get(0)
            call.disconnect()

            afterEndCall()

            try {
                getAudioManager(this).mode = AudioManager.MODE_NORMAL
            } catch (ignored: Exception) {
            }
            // finish only schedules teardown, so the wake-lock release and flag below still run.
            finish()
            if (proximityWakeLock != null && proximityWakeLock!!.isHeld) {
                proximityWakeLock!!.release()
            }
            isCallEnded = true
        }

        else if (CallServiceForPieOrHigher.getCallServiceForPieOrHigher().getCalls().size > 1) {
            // The second call becomes current and gets the callback, so its state changes drive
            // this screen from now on.
            CallManager.setCall(CallServiceForPieOrHigher.secondCall)
            CallManager.registerCallback(callCallback)
            Log.d("call123",CallManager.getCall()!!.details.handle.schemeSpecificPart)
            updateOtherPersonsInfo()
            setupNotification()
            val secondCallerVisibility = findViewById<ConstraintLayout>(R.id.secondCallerLayout).visibility
            // If the second caller is still ringing, the screen returns to the incoming layout;
            // otherwise the seconds task is scheduled, which throws and is dropped when the task
            // or timer was already used.
            if (secondCallerVisibility == View.VISIBLE) {
                incoming_call_holder.beVisible()
                video_view.beVisible()
                ongoing_call_holder.beGone()
                blackLayout.beGone()
                call_status_label.beGone()
            } else {
                try {
                    if (!isConferenceCallActive) {
                        callTimer.scheduleAtFixedRate(getCallTimerUpdateTask(), 1000, 1000)
                    }
                } catch (ignored: Exception) {
                }
            }
        }
        else {
            finish()
        }
    }

    /**
     * Sends the tone first, then appends the same character to the visible input.
     */
    private fun dialpadPressed(char: Char) {
        CallManager.keypad(char)
        findViewById<EditText>(R.id.dialpad_input).addCharacter(char)
    }


    /**
     * Visibility helpers used on the synthetic layout views throughout this class.
     */
    fun View.beInvisible() {
        visibility = View.INVISIBLE
    }

    fun View.beVisible() {
        visibility = View.VISIBLE
    }

    fun View.beGone() {
        visibility = View.GONE
    }

    fun View.isVisible() = visibility == View.VISIBLE
    /**
     * Builds mm:ss, or hh:mm:ss from one hour up. For example, 125 seconds gives "02:05", 3725
     * gives "01:02:05", and 125 with forceShowHours gives "0:02:05", with a single-digit hour
     * prefix.
     */
    fun getFormattedDuration(seconds: Int, forceShowHours: Boolean = false): String {
        val sb = StringBuilder(8)
        val hours = seconds / 3600
        val minutes = seconds % 3600 / 60
        val remainingSeconds = seconds % 60

        if (seconds >= 3600) {
            sb.append(String.format(Locale.getDefault(), "%02d", hours)).append(":")
        } else if (forceShowHours) {
            sb.append("0:")
        }
        sb.append(String.format(Locale.getDefault(), "%02d", minutes)).append(":")
            .append(String.format(Locale.getDefault(), "%02d", remainingSeconds))
        return sb.toString()
    }
    /**
     * Removes the call notification and drops the proximity lock if it is still held.
     */
    fun afterEndCall() {
        getNotificationManager(this).cancel(CALL_NOTIFICATION_ID)
        if (proximityWakeLock != null && proximityWakeLock!!.isHeld) {
            proximityWakeLock!!.release()
        }
    }



    /**
     * Works only with exactly two calls: it holds the current call, unholds the second, and swaps
     * the two references using firstCall as the temporary, then refreshes the name and number
     * views.
     */
    fun swapCalls() {
        if (CallServiceForPieOrHigher.getCallServiceForPieOrHigher().getCalls().size == 2) {
            CallManager.getCall()!!.hold()
            CallServiceForPieOrHigher.secondCall!!.unhold()
            CallServiceForPieOrHigher.firstCall = CallManager.getCall()!!
            CallManager.setCall(CallServiceForPieOrHigher.secondCall)
            CallServiceForPieOrHigher.secondCall = CallServiceForPieOrHigher.firstCall!!
            phoneNumber = CallManager.getCall()!!.details.handle.schemeSpecificPart
            findViewById<TextView>(R.id.number).text =
                phoneNumber.ifEmpty { getString(R.string.unknown_caller) }
            findViewById<TextView>(R.id.name).text= getContactName(phoneNumber,applicationContext)
            getCallTimerUpdateTask()
        } else {
            Toast.makeText(applicationContext, "Can't swap calls", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Posts the ongoing call notification, with an accept button shown only while ringing and a
     * decline button always present. Any exception while building or posting is swallowed, so no
     * notification appears in that case.
     */
    private fun setupNotification() {


        val callState = CallManager.getCall()?.getState()

        if (SdkHelper.isOreoPlus()) {
            // Creating a channel with an id that already exists does not add a second channel, so
            // calling this on every state change is harmless.
            val channelId = "simple_dialer_call"
            val channelName = "call_notification_channel"
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            NotificationChannel(channelId, channelName, importance).apply {
                setSound(null, null)
                getNotificationManager(this@CallActivity2).createNotificationChannel(this)
            }
        }

        try {
            val openAppPendingIntent =
                Intent(this, CallActivity2::class.java).run {
                    flags = Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                    PendingIntent.getActivity(this@CallActivity2, 0, this, 0)
                }
            // Accept and decline use separate actions and request codes, and FLAG_CANCEL_CURRENT
            // replaces any earlier PendingIntent built for the same action.
            val acceptPendingIntent =
                Intent(this, CallActionReceiver::class.java).run {
                    action = "com.example.dialerapp.action.accept_call"
                    PendingIntent.getBroadcast(
                        this@CallActivity2, 0,
                        this, PendingIntent.FLAG_CANCEL_CURRENT
                    )

                }

            val declinePendingIntent =
                Intent(this, CallActionReceiver::class.java).run {
                    action = "com.example.dialerapp.action.decline_call"
                    PendingIntent.getBroadcast(
                        this@CallActivity2, 1,
                        this, PendingIntent.FLAG_CANCEL_CURRENT
                    )
                }

            // Outside conference mode the main views are refreshed from phoneNumber each time the
            // notification is rebuilt.
            if (!isConferenceCallActive) {
                findViewById<TextView>(R.id.number).text = phoneNumber.ifEmpty { getString(R.string.unknown_caller) }
                findViewById<TextView>(R.id.name).text = getContactName(phoneNumber,applicationContext)
            }

            val incomingCallRemoteViews = RemoteViews(packageName, R.layout.call_notification)
            incomingCallRemoteViews.setVisibleIf(
                R.id.notification_accept_call, callState == Call.STATE_RINGING)

            incomingCallRemoteViews.setOnClickPendingIntent(
                R.id.notification_decline_call,
                declinePendingIntent
            )
            incomingCallRemoteViews.setOnClickPendingIntent(
                R.id.notification_accept_call,
                acceptPendingIntent
            )

            val bigStyle =
                NotificationCompat.DecoratedCustomViewStyle()
            // Ongoing and silent with the call category; the custom RemoteViews layout carries the
            // buttons inside the decorated style.
            val callNotification =
                NotificationCompat.Builder(this, "simple_dialer_call")
                    .setSmallIcon(R.drawable.ic_baseline_call_24)
                    .setContentIntent(openAppPendingIntent)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setCategory(Notification.CATEGORY_CALL)
                    .setCustomContentView(incomingCallRemoteViews)
                    .setOngoing(true)
                    .setSound(null)
                    .setChannelId("simple_dialer_call")
                    .setStyle(bigStyle)
                    .build()
            getNotificationManager(this).notify(CALL_NOTIFICATION_ID, callNotification)

        } catch (e: Exception) {
        }
    }
    fun RemoteViews.setText(id: Int, text: String) = setTextViewText(id, text)

    /**
     * Chooses GONE rather than INVISIBLE, so a hidden button takes no space in the notification
     * layout.
     */
    fun RemoteViews.setVisibleIf(id: Int, beVisible: Boolean) =
        setViewVisibility(id, if (beVisible) View.VISIBLE else View.GONE)
    /**
     * Takes a new proximity wake lock only when there is none or the previous one is no longer
     * held. The 10-minute timeout (600,000 ms) releases it even if endCall never runs.
     */
    private fun initProximitySensor() {
        if (proximityWakeLock == null || proximityWakeLock != null && !proximityWakeLock!!.isHeld) {
            val powerManager = getSystemService(POWER_SERVICE) as PowerManager
            proximityWakeLock =
                powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "com.simplemobiletools.dialer.pro:wake_lock")
            proximityWakeLock!!.acquire(10 * 60 * 1000L /*10 minutes*/)
        }
    }
    /**
     * Records the first entry in the service's call list as the second call when a dial event
     * arrives.
     */
    private fun addSecondCall() {
        CallServiceForPieOrHigher.secondCall = CallServiceForPieOrHigher.getCallServiceForPieOrHigher().getCalls()[0]
        Log.d("Exe123",CallServiceForPieOrHigher.secondCall!!.details.handle.schemeSpecificPart.toString())
    }

    /**
     * Registered as not exported, so only broadcasts from this app reach the receiver; the flag
     * prevents a second registration.
     */
    fun registerReceiver() {
        if (!myReceiverIsRegistered) {
            myReceiverIsRegistered = true
            ContextCompat.registerReceiver(
                this,
                callBroadcastReceiver,
                IntentFilter("com.mycompany.myapp.SOME_MESSAGE24"),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        }
    }
    /**
     * Shows the second-caller panel for the newest call, the last entry in the service list (index
     * 1 when two calls exist), and wires its accept and reject buttons.
     */
    fun showSecondCallerLayout() {
        findViewById<ConstraintLayout>(R.id.secondCallerLayout).visibility = View.VISIBLE
        CallServiceForPieOrHigher.secondCall = CallServiceForPieOrHigher
            .getCallServiceForPieOrHigher()
            .getCalls()[CallServiceForPieOrHigher.getCallServiceForPieOrHigher().getCalls().size - 1]

        val callerNumber = CallServiceForPieOrHigher.secondCall!!.details.handle.schemeSpecificPart


        val callerName = getContactName(callerNumber, applicationContext)
        findViewById<TextView>(R.id.secondCallerName).text = callerName
        findViewById<TextView>(R.id.secondCallerNumber).text = callerNumber
        Log.d("Exe123",CallServiceForPieOrHigher.secondCall!!.state.toString())



        // Swaps references so the ringing call becomes current and the old current call is kept as
        // secondCall, answers the new call audio-only, and moves the callback to it.
        findViewById<ImageView>(R.id.secondCallerAccept).setOnClickListener {

            CallServiceForPieOrHigher.firstCall = CallManager.getCall()!!
            CallManager.setCall(CallServiceForPieOrHigher.secondCall)
            CallServiceForPieOrHigher.secondCall = CallServiceForPieOrHigher.firstCall!!

            CallManager.getCall()?.answer(VideoProfile.STATE_AUDIO_ONLY)
            CallManager.registerCallback(callCallback)

           updateOtherPersonsInfo()

            hideSecondCallLayout()

            // Schedules the seconds task unless a conference is active; a repeat schedule throws
            // and is only logged.
            try {
                if (!isConferenceCallActive) {
                    callTimer.scheduleAtFixedRate(getCallTimerUpdateTask(), 1000, 1000)
                }
            } catch (e: Exception) {
                Log.d("Exe123",e.toString())
            }
        }

        // A still-ringing second call is rejected without a text reply; in any other state it is
        // disconnected.
        findViewById<ImageView>(R.id.secondCallerReject).setOnClickListener {
            if (CallServiceForPieOrHigher.secondCall != null) {
                if (CallServiceForPieOrHigher.secondCall!!.state == Call.STATE_RINGING) {
                    CallServiceForPieOrHigher.secondCall!!.reject(false, null)
                } else {
                    CallServiceForPieOrHigher.secondCall!!.disconnect()
                }
            }


            hideSecondCallLayout()
        }

    }
    private fun hideSecondCallLayout() {
        findViewById<ConstraintLayout>(R.id.secondCallerLayout).visibility = View.GONE
    }

    /**
     * A raw text type plus selectable text keeps the field able to show a selection without
     * bringing up a keyboard.
     */
    fun disableSoftInputFromAppearing(editText: EditText) {
        editText.setRawInputType(InputType.TYPE_CLASS_TEXT)
        editText.setTextIsSelectable(true)
    }

    /**
     * Chooses the blink method by API level: above M the camera2 torch is toggled every 400 ms;
     * otherwise the old Camera preview is toggled every 300 ms, which gives a 600 ms on/off cycle.
     * Exceptions are printed and ignored.
     */
    fun setFlash() {
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                blinkFlash()
            } else {
                runnable = object : Runnable {
                    override fun run() {
                        if (isFlashOn()) {
                            turnOffFlash()
                        } else {
                            turnOnFlash()
                        }
                        handler!!.postDelayed(this, 300L)
                    }
                }
                if (isFlashenable) {
                    startAction()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
    /**
     * The runnable is built even when flash is disabled, and only posted when isFlashenable is
     * set.
     */
    private fun blinkFlash() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            runnable = object : Runnable {
                override fun run() {
                    // FlashOff sets flashStopped first, so a run already queued stops toggling and
                    // cannot turn the torch back on. The runnable keeps reposting itself every 400
                    // ms until FlashOff removes it.
                    if (!flashStopped) {
                        if (isFlashCheck) {
                            flashLightOff()
                        } else {
                            flashLightOn()
                        }
                    }
                    handler!!.postDelayed(this, 400L)
                }
            }
            if (isFlashenable) {
                startAction()
            }
        }

    }
    /**
     * The isFlashCheck guard skips setTorchMode when the torch is already on, and the flag flips
     * only after the call succeeds.
     */
    fun flashLightOn() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            try {
                if (!isFlashCheck) {
                    mCameraManager!!.setTorchMode(mCameraId!!, true)
                    isFlashCheck = true
                }
            } catch (e: CameraAccessException) {
            }
        }

    }
    /**
     * Mirror of flashLightOn: turns the torch off only when isFlashCheck says it is on.
     */
    fun flashLightOff() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            try {
                if (isFlashCheck) {
                    mCameraManager!!.setTorchMode(mCameraId!!, false)
                    isFlashCheck = false
                }
            } catch (e: CameraAccessException) {
            }
        }

    }
    /**
     * Opens the camera lazily; if opening fails, camera stays null and the NullPointerException
     * from the next line is printed and ignored.
     */
    fun turnOnFlash() {
        try {
            if (!isFlashOn) {
                if (camera == null || params == null) {
                    openCamera()
                }
                params = camera!!.parameters
                camera!!.setParameters(params)
                camera!!.startPreview()
                isFlashOn = true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
    /**
     * Stops the preview only while isFlashOn is set, then clears the flag.
     */
    fun turnOffFlash() {
        try {
            if (isFlashOn) {
                if (camera == null || params == null) {
                    openCamera()
                }
                params = camera!!.parameters
                camera!!.setParameters(params)
                camera!!.stopPreview()
                isFlashOn = false
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
    /**
     * A zero delay still queues the runnable on the handler, so it first runs on a later pass of
     * the main looper.
     */
    fun startAction() {
        if (runnable != null) handler!!.postDelayed(runnable as Runnable, 0L)
    }

    /**
     * Does nothing when a camera is already open; a failure to open is printed and camera stays
     * null.
     */
    fun openCamera() {
        if (camera == null) {
            try {
                camera = Camera.open()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Called from many handlers, so it must tolerate repeats. Above M it raises flashStopped,
     * turns the torch off and removes the runnable; below it removes the runnable, stops the
     * preview and releases the camera.
     */
    fun FlashOff() {
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                try {
                    flashStopped = true
                    mCameraManager!!.setTorchMode(mCameraId!!, false)
                    if (runnable != null) handler!!.removeCallbacks(runnable as Runnable)
                } catch (e: CameraAccessException) {
                }
            } else {
                if (runnable != null) handler!!.removeCallbacks(runnable as Runnable)
                if (camera == null || params == null) {
                    openCamera()
                }
                params = camera!!.parameters
                camera!!.setParameters(params)
                camera!!.stopPreview()
                camera!!.release()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Stops everything this screen started: the seconds timer, vibration, flash and the media
     * player, then unregisters the receiver.
     */
    override fun onDestroy() {
        super.onDestroy()
        callTimer.cancel()

        if (vibrate != null) {
            vibrate!!.cancel()
        }

        FlashOff()

        if (ringtoneSound != null) {
            ringtoneSound!!.stop()
        }

        try {
            ringtoneSound?.stop()
            if (mMediaPlayer != null) {
                // The player never gets a video, and stop() throws IllegalStateException on it;
                // reset() is allowed in every state.
                mMediaPlayer!!.reset()
                mMediaPlayer!!.release()
                mMediaPlayer = null
            }
        } catch (ignored: Exception) {

        }
        // Unregistering only when the flag is set avoids the IllegalArgumentException thrown for a
        // receiver that was never registered.
        if (myReceiverIsRegistered) unregisterReceiver(callBroadcastReceiver)

    }


    /**
     * Leaving the foreground stops ringing effects and releases the media player.
     */
    override fun onPause() {
        super.onPause()

        try {

            ringtoneSound!!.stop()
            vibrate!!.cancel()
            FlashOff()
            if (mMediaPlayer != null) {
                mMediaPlayer!!.stop()
                mMediaPlayer!!.release()
                mMediaPlayer = null
            }
        } catch (ignored: Exception) {
        }
    }
}
