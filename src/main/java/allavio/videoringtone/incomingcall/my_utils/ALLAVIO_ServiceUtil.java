package allavio.videoringtone.incomingcall.my_utils;

import android.app.ActivityManager;
import android.content.Context;

public class ALLAVIO_ServiceUtil {

    /**
     * True when a service of this class is among the running services the system reports.
     */
    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
