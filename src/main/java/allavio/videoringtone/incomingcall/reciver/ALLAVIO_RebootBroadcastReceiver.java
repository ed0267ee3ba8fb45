/*
 * Receives a broadcast and makes sure ALLAVIO_FakeColorService is running, with
 * ALLAVIO_ServiceUtil checked first and the outcome logged under the tag JNP__BootReceiver.
 */
package allavio.videoringtone.incomingcall.reciver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import allavio.videoringtone.incomingcall.my_utils.ALLAVIO_ServiceUtil;
import allavio.videoringtone.incomingcall.service.ALLAVIO_FakeColorService;

public class ALLAVIO_RebootBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Runs on every API level, unlike ALLAVIO_FakeCallReceiver. Starts ALLAVIO_FakeColorService
        // only if it is not already running.
        if (!ALLAVIO_ServiceUtil.isMyServiceRunning(context, ALLAVIO_FakeColorService.class)) {
            // Both outcomes are logged with Log.e, so they show at error level although neither
            // one is a failure.
            Log.e("JNP__BootReceiver", "Fake Service started..");
            Intent i = new Intent(context, ALLAVIO_FakeColorService.class);
            context.startService(i);
        } else {
            Log.e("JNP__BootReceiver", "Fake Service Already Running..");
        }
    }
}
