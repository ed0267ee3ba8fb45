/*
 * Brings ALLAVIO_FakeColorService up with a plain startService call and logs, under the tag
 * JNP__FakeReceiver, whether it started the service or found it already running.
 */
package allavio.videoringtone.incomingcall.reciver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import allavio.videoringtone.incomingcall.my_utils.ALLAVIO_ServiceUtil;
import allavio.videoringtone.incomingcall.service.ALLAVIO_FakeColorService;

public class ALLAVIO_FakeCallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only acts below Android M; from M on this broadcast is ignored. Starts
        // ALLAVIO_FakeColorService unless it is already running.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (!ALLAVIO_ServiceUtil.isMyServiceRunning(context, ALLAVIO_FakeColorService.class)) {
                Log.e("JNP__FakeReceiver", "Fake Service started..");
                Intent i = new Intent(context, ALLAVIO_FakeColorService.class);
                // startService is enough here because this branch only runs below M, which is
                // earlier than the background-start limits that need startForegroundService.
                context.startService(i);
            } else {
                Log.e("JNP__FakeReceiver", "Fake Service Already Running..");
            }
        }
    }
}
