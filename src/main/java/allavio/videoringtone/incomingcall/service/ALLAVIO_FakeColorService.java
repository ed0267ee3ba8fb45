/*
 * A service that returns START_STICKY from onStartCommand. When the app's task is removed, it
 * schedules its own restart one second later through AlarmManager, opens ALLAVIO_FakeActivity in a
 * new task, and sends an explicit broadcast to ALLAVIO_FakeCallReceiver.
 */
package allavio.videoringtone.incomingcall.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import allavio.videoringtone.incomingcall.activity.ALLAVIO_FakeActivity;
import allavio.videoringtone.incomingcall.reciver.ALLAVIO_FakeCallReceiver;

public class ALLAVIO_FakeColorService extends Service {
    private String LOG_TAG = "JNP__FakeService";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onCreate();
        Log.e(LOG_TAG, "onStartCommand");
        return START_STICKY;
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.e(LOG_TAG, "onTaskRemoved");
        final Intent restartServiceIntent = new Intent(getApplicationContext(), this.getClass());
        restartServiceIntent.setPackage(getPackageName());
        // FLAG_ONE_SHOT lets this pending intent be sent only once, under request code 1.
        PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
        // ELAPSED_REALTIME doesn't wake the device, so while it sleeps the restart waits until the
        // next wake-up.
        alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartServicePendingIntent);
        Intent intent = new Intent(ALLAVIO_FakeColorService.this, ALLAVIO_FakeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Intent intentReceiver = new Intent(this, ALLAVIO_FakeCallReceiver.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The same explicit broadcast to ALLAVIO_FakeCallReceiver is sent 100 times in a row.
            for (int i = 0; i < 100; i++) {
                sendBroadcast(intentReceiver);
            }
        }
        super.onTaskRemoved(rootIntent);

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
