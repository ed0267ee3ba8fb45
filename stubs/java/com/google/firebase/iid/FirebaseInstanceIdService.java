/*
 * Stand-in for Firebase Instance ID's FirebaseInstanceIdService, because Firebase Instance ID is
 * not served by Maven Central. A Service that calls onTokenRefresh each time it is started; the
 * token itself comes from FirebaseInstanceId, made on this machine.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
