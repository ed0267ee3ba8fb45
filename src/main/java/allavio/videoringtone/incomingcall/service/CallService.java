/*
 * The app's in-call service keeps at most two calls in static fields: call1 is the main call and
 * call2 is the waiting one. A third call is rejected. Ringing calls from numbers on the saved
 * "block" list are rejected before super.onCallAdded sees them. The first call opens CallActivity2
 * as incoming or outgoing, and a second call shows the waiting popup and broadcasts a status. When
 * call1 ends, call2 is moved into its slot and resumed or answered. The waiting window's callbacks
 * swap the two slots or decline call2. The static fields, including callService, which is set on
 * each added call, are shared with other classes.
 */
package allavio.videoringtone.incomingcall.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telecom.Call;
import android.telecom.InCallService;
import android.telecom.VideoProfile;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;

import allavio.videoringtone.incomingcall.CallActivity2;
import allavio.videoringtone.incomingcall.my_utils.ALLAVIO_Constants;
import allavio.videoringtone.incomingcall.my_utils.ALLAVIO_SPUtils;
import allavio.videoringtone.incomingcall.newservice.CallManager;
import allavio.videoringtone.incomingcall.newservice.CallServiceForPieOrHigher;
import allavio.videoringtone.incomingcall.vUtils.CallEndDialog;
import allavio.videoringtone.incomingcall.vUtils.CallWaitingWindow;
import allavio.videoringtone.incomingcall.vUtils.ColorCallUtil;
import allavio.videoringtone.incomingcall.vUtils.MyUtils;

public class CallService extends InCallService implements CallWaitingWindow.onWaitingListner {

    /**
     * Holds the ringer mode captured when the first call rings, before the code below may change
     * it.
     */
    public static int oldstate = AudioManager.RINGER_MODE_NORMAL;
    public static Call call1;
    public static Call call2;
    public static Call call3;
    public static CallService callService;
    AudioManager audioManager;
    ALLAVIO_SPUtils sp;
    String currentNumber = "";
    private Context cn = this;

    @Override
    public void onCreate() {
        super.onCreate();
        sp = new ALLAVIO_SPUtils(this);
    }


    @Override
    public void onCallAdded(Call call) {
        callService = this;

        // With both slots full, the new call is rejected without a message.
        if (call1 != null && call2 != null) {
            call.reject(false, "");
            return;
        } else if (call1 != null) {
            Log.e("AAA", "call state : " + call.getState());
            // While a call is active, a new call still connecting is disconnected with a toast, so
            // only an incoming call can become the second call.
            if (call.getState() == Call.STATE_CONNECTING) {
                MyUtils.Toast(cn, "Already Call Connected");
                call.disconnect();
                return;
            }
        }
        // Only ringing calls are checked. A number counts as blocked only when it equals a saved
        // entry exactly, ignoring case, so entries must be stored in the same form getNumber
        // returns.
        if (call.getState() == Call.STATE_RINGING) {
            ArrayList<String> arrayList = MyUtils.getArrayList(cn, "block");

            String number = ColorCallUtil.getNumber(call);
            Boolean isBlocked = false;
            for (String blockedNumber : arrayList) {
                if (number.equalsIgnoreCase(blockedNumber)) {
                    isBlocked = true;
                    call.reject(false, null);
                    break;
                }
            }
            if (isBlocked) {
                return;
            }
        }
        // Reached only by calls that are kept, so rejected and blocked calls never reach the base
        // class.
        super.onCallAdded(call);
        audioManager = (AudioManager) cn.getSystemService(AUDIO_SERVICE);
        currentNumber = ColorCallUtil.getNumber(call);
        if (call1 == null) {
            call1 = call;
            CallManager.setCall(call);
            if (call1.getState() == Call.STATE_RINGING) {
                ALLAVIO_Constants.isINCOMING_CALL = true;
                oldstate = audioManager.getRingerMode();

                // When the color screen is off, normal mode is switched to vibrate, while silent
                // and vibrate are left alone. The music stream is then set to the saved
                // "VOLUME" value.
                Boolean isColorScreen = sp.read("IS_COLOR_SCREEN", false);
                Log.e("AAA", "is color : " + isColorScreen);
                if (!isColorScreen) {
                    try {
                        if (oldstate != AudioManager.RINGER_MODE_SILENT) {
                            if (oldstate != AudioManager.RINGER_MODE_VIBRATE) {
                                audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                            }
                        }
                    } catch (Exception e) {
                        Log.e("AAA", "Ringer Mode Issue : " + e.getMessage());
                    }
                    // Used when no "VOLUME" is saved: 70 percent of the music stream's maximum,
                    // with integer division. For example, a maximum of 15 gives 1050 / 100 = 10.
                    int volume = (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 70) / 100;
                    volume = sp.read("VOLUME", volume);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                }
                openIncommingPage();
            } else {
                openOutGoingPage();
            }
        } else if (call1 != null && call2 == null) {
            // The second call goes to the waiting slot, its popup is shown, and CallActivity2 is
            // told whether it rings or is dialing.
            call2 = call;
            CallServiceForPieOrHigher.setSecondCall(call);
            ColorCallUtil.showWaitingPop(cn, call);
            sendCallStatus(call.getState() == Call.STATE_RINGING ? "onCallAdded" : "dialing");
        }

        Log.e("AAA", "Call Added");
    }

    /**
     * Exchanges the two slots. It is used to move the waiting call into the main slot and to
     * switch calls from the waiting window.
     */
    void swap() {
        Call tmp = call1;
        call1 = call2;
        call2 = tmp;
    }

    @Override
    public void onCallRemoved(Call call) {
        super.onCallRemoved(call);
        // Sent only for tracked calls, and before the slots change.
        if (call == call1 || call == call2) sendCallStatus("onCallRemoved");

        if (call == call1) {
            Log.e("AAA", "Main Call Remove");
            showEndDialog(call);
            call1 = null;
            // The waiting call is moved into the main slot. It is unheld if it was on hold and
            // answered as audio-only otherwise.
            if (call2 != null) {
                swap();
                if (call1.getState() == Call.STATE_HOLDING) {
                    call1.unhold();
                } else {
                    call1.answer(VideoProfile.STATE_AUDIO_ONLY);
                }
                ColorCallUtil.cleanUpWaiting();
                updateOutgoingScrren();
            } else {
                // No call is left, so the incoming flag is cleared and the screens are told to
                // close.
                ALLAVIO_Constants.isINCOMING_CALL = false;
                dismissCall();
            }
        } else if (call == call2) {
            ColorCallUtil.cleanUpWaiting();
            call2 = null;
            Log.e("AAA", "Waiting Call Remove");
        } else {
            Log.e("AAA", "Call Remove");
        }
    }

    /**
     * Records the ended call in ColorCallUtil.afterCall and shows the after-call dialog, only when
     * "IS_DIALOG" is set.
     */
    private void showEndDialog(Call call) {
        if (sp.readBoolean("IS_DIALOG")) {
            ColorCallUtil.afterCall = call;
            new CallEndDialog(cn, call, () -> ColorCallUtil.afterCall = null).showDialog();
        }
    }

    /**
     * Tells CallActivity2 that a second call was added ("onCallAdded" ringing, "dialing" outgoing)
     * or that a call was removed.
     */
    private void sendCallStatus(String callStatus) {
        Intent intent = new Intent("com.mycompany.myapp.SOME_MESSAGE24");
        intent.putExtra("callStatus", callStatus);
        // setPackage limits delivery to this app's own receivers.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void updateOutgoingScrren() {
        // Sent with no package set under the "update call" action. The removal and swap paths use
        // it after the main call changes.
        Intent intent = new Intent("update call");
        sendBroadcast(intent);
    }

    private void dismissCall() {
        Intent intent = new Intent("incoming cut");
        sendBroadcast(intent);
    }

    /**
     * Opens CallActivity2 in a new task with the formatted current number and the incoming flag.
     * FLAG_UPDATE_CURRENT with request code 0 replaces the extras of any earlier pending intent
     * for this activity. If sending fails with CanceledException, the activity is started directly
     * without those extras.
     */
    public void startParentCallActivity(Context context, boolean isIncoing) {
        PendingIntent pendingIntent;
        Intent intent = new Intent(context, CallActivity2.class);

        intent.putExtra(ColorCallUtil.CONTACT_NUMBER, PhoneNumberUtils.formatNumber(currentNumber));
        intent.putExtra("ISINCOMING", isIncoing);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            startActivity(new Intent(cn, CallActivity2.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    void openIncommingPage() {
        startParentCallActivity(cn, true);
    }

    void openOutGoingPage() {
        startParentCallActivity(cn, false);
    }

    @Override
    public void onCall_Accept(Boolean isAccept, View view) {
        // The waiting call becomes the main one, then is unheld if it was on hold or answered
        // otherwise. The window is updated with the call now in the waiting slot, and the view is
        // tagged "1".
        swap();
        CallManager.setCall(call1);
        if (call1 != null && call2 != null) {
            Log.e("AAA", "states on swap : " + call1.getState() + " : " + call2.getState());
            if (call1.getState() == Call.STATE_HOLDING) {
                call1.unhold();
            } else {
                call1.answer(VideoProfile.STATE_AUDIO_ONLY);
            }
        }
        ColorCallUtil.updateWindow(this, call2);
        view.setTag("1");
        updateOutgoingScrren();
    }


    @Override
    public void onCall_Decline() {
        // A held waiting call is disconnected and a ringing one is rejected. The slot is cleared
        // later in onCallRemoved.
        if (call2 != null) {
            if (call2.getState() == Call.STATE_HOLDING) {
                call2.disconnect();
            } else {
                call2.reject(false, "");
            }
        }
    }



}
