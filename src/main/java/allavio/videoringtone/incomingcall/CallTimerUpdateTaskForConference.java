package allavio.videoringtone.incomingcall;

import android.telecom.Call;
import android.widget.TextView;

import java.util.TimerTask;

/**
 * Run every second during a conference: shows the time since the given call connected in the call
 * screen's status label.
 */
public class CallTimerUpdateTaskForConference extends TimerTask {
    private CallActivity2 activity;
    private Call call;

    public CallTimerUpdateTaskForConference(CallActivity2 activity, Call call) {
        this.activity = activity;
        this.call = call;
    }

    @Override
    public void run() {
        int seconds = (int) ((System.currentTimeMillis() - call.getDetails().getConnectTimeMillis()) / 1000);
        final String duration = activity.getFormattedDuration(seconds, false);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((TextView) activity.findViewById(R.id.call_status_label)).setText(duration);
            }
        });
    }
}
