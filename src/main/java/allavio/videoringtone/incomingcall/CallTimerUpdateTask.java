package allavio.videoringtone.incomingcall;

import android.widget.TextView;

import java.util.TimerTask;

/**
 * Run every second while the call is active: counts the call time, except while the call is on
 * hold, and shows it in the call screen's status label.
 */
public class CallTimerUpdateTask extends TimerTask {
    private CallActivity2 activity;

    public CallTimerUpdateTask(CallActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.getPauseTimer()) {
            return;
        }
        activity.setCallDuration(activity.getCallDuration() + 1);
        final String duration = activity.getFormattedDuration(activity.getCallDuration(), false);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((TextView) activity.findViewById(R.id.call_status_label)).setText(duration);
            }
        });
    }
}
