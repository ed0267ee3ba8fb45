/*
 * On each broadcast it receives below Android M, registers one call-state listener per call,
 * captures the current ringer mode and silences the ringer when IS_COLOR_SCREEN is saved as false.
 * The listener then follows the call. Ringing starts ALLAVIO_ColorPhoneScreenService when
 * IS_CALLER is on and no call is active, and off-hook marks a call as active. Idle restores the
 * captured mode, clears the flags, stops the service and unregisters the listener. The receiver's
 * fields am, ringState and sp are shared with the listener, and the static callStateListener stops
 * later broadcasts of the same call from registering again.
 */
package allavio.videoringtone.incomingcall.reciver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import allavio.videoringtone.incomingcall.my_utils.ALLAVIO_Constants;
import allavio.videoringtone.incomingcall.my_utils.ALLAVIO_SPUtils;
import allavio.videoringtone.incomingcall.my_utils.ALLAVIO_ServiceUtil;
import allavio.videoringtone.incomingcall.service.ALLAVIO_ColorPhoneScreenService;

public class ALLAVIO_MyPhoneStateReceiver extends BroadcastReceiver {
    /**
     * Set only on a call's first broadcast, and used by the listener to restore the ringer on
     * idle.
     */
    AudioManager am;
    int ringState = 0;
    /**
     * The one listener following the current call, from its first broadcast until idle.
     */
    private static JNPPhoneStateListener callStateListener;


    @Override
    public void onReceive(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // A new ALLAVIO_SPUtils also replaces that class's static preferences helper with one
            // bound to this context.
            sp = new ALLAVIO_SPUtils(context);
            TelephonyManager telephony = (TelephonyManager)
                    context.getSystemService(Context.TELEPHONY_SERVICE);
            // The first broadcast of a call registers a listener, which reads am, ringState and sp
            // from this receiver instance, so the mode it restores is the one read below before
            // the ringer is silenced. The call's later broadcasts leave both alone.
            if (callStateListener != null) {
                return;
            }
            callStateListener = new JNPPhoneStateListener(context);
            // Registering reports the current call state at once, so a call that is already
            // ringing reaches onCallStateChanged without waiting for another change.
            telephony.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);

            am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            // ringState holds the RINGER_MODE_* value, so it can be passed straight back to
            // setRingerMode when the call ends. Any other mode leaves it at 0 (silent).
            switch (am.getRingerMode()) {
                case AudioManager.RINGER_MODE_SILENT:
                    ringState = AudioManager.RINGER_MODE_SILENT;
                    Log.i("MyApp", "Silent mode");
                    break;
                case AudioManager.RINGER_MODE_NORMAL:
                    ringState = AudioManager.RINGER_MODE_NORMAL;
                    Log.i("MyApp", "Normal mode");

                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                    ringState = AudioManager.RINGER_MODE_VIBRATE;
                    Log.i("MyApp", "Vibrate mode");
                    break;
            }

            // readBoolean defaults to true, so a never-saved IS_COLOR_SCREEN leaves the ringer
            // alone; only an explicit false silences it.
            if (!sp.readBoolean(sp.IS_COLOR_SCREEN))
                am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        }
    }

    private static final String LOG_TAG = "PhoneListener";
    /**
     * Declared after onReceive but assigned there before the listener exists, so the listener
     * always finds it set.
     */
    private ALLAVIO_SPUtils sp;

    /**
     * A non-static inner class, so it reads the am, ringState and sp of the receiver instance that
     * created it.
     */
    public class JNPPhoneStateListener extends PhoneStateListener {

        Context context;

        public JNPPhoneStateListener(Context context) {
            super();
            this.context = context;
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);

            Log.e(LOG_TAG, "onCallStateChanged");
            Log.i("TAG1234", "onCallStateChanged: ");

            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    Log.e(LOG_TAG, "default");
                    // Call ended: clear the active flag, restore the mode captured above, stop
                    // the screen service when IS_CALLER is on, and stop listening.
                    sp.save(sp.IS_CALL_ACTIVE, false);
                    // Puts back the mode captured when the call began; for example, a phone in
                    // vibrate mode returns to vibrate after the call.
                    am.setRingerMode(ringState);
                    ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).listen(this, PhoneStateListener.LISTEN_NONE);
                    // Clearing the static field lets the next call's first broadcast register a
                    // new listener and capture the ringer mode again.
                    callStateListener = null;
                    ALLAVIO_Constants.isINCOMING_CALL = false;

                    // Stops the service under the same IS_CALLER condition that started it.
                    if (sp.readBoolean(sp.IS_CALLER)) {
                        Intent serviceIntent = new Intent(context, ALLAVIO_ColorPhoneScreenService.class);
                        context.stopService(serviceIntent);
                    }

                    //When Call Ended
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Log.e(LOG_TAG, "CALL_STATE_OFFHOOK");
                    // While this stays true, a second call ringing during an active one, such as
                    // call waiting, does not start the screen service again.
                    sp.save(sp.IS_CALL_ACTIVE, true);

                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    Log.e(LOG_TAG, "RINGING");
                    ALLAVIO_Constants.isINCOMING_CALL = true;

                    // Defaults to false, so on the very first call, before the key exists, the
                    // service can start.
                    if (!sp.read(sp.IS_CALL_ACTIVE, false)) {
                        Intent serviceIntent = new Intent(context, ALLAVIO_ColorPhoneScreenService.class);
                        serviceIntent.putExtra("incomingNumber", incomingNumber);

                        if (sp.readBoolean(sp.IS_CALLER)) {
                            if (!ALLAVIO_ServiceUtil.isMyServiceRunning(context, ALLAVIO_ColorPhoneScreenService.class)) {
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                                    context.startService(serviceIntent);
                                } else {
                                    context.startForegroundService(serviceIntent);
                                }
                                Log.e("PhoneListener", "Color phone Service started..");
                            } else {
                                Log.e("PhoneListener", "Color phone Service Already Running..");
                            }
                        }
                    }

                    break;
            }
        }
    }
}
