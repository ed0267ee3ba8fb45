/*
 * Blinks the camera flash when another app posts a notification, but only if the
 * flash-notification preference is on and no incoming call is flagged. Each posted notification
 * first makes sure ALLAVIO_FakeColorService is running. It then rebuilds the blink Runnable and,
 * after two seconds, runs CheckIfLauncherApp off the main thread. When the notifying package has a
 * launcher activity, that task's callback restarts the blink chain on the shared handler. The
 * static mContext set here is what CheckIfLauncherApp reads, so a notification must be posted
 * before any check runs.
 */
package allavio.videoringtone.incomingcall.service;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.util.List;

import allavio.videoringtone.incomingcall.my_utils.ALLAVIO_Constants;
import allavio.videoringtone.incomingcall.my_utils.ALLAVIO_FlashUtils;
import allavio.videoringtone.incomingcall.my_utils.ALLAVIO_SPUtils;
import allavio.videoringtone.incomingcall.my_utils.ALLAVIO_ServiceUtil;

public class ALLAVIO_NotificationService extends NotificationListenerService {

    private String LOG_TAG = "JNP_____NotificationService_New";

    private Handler handler = null;
    /**
     * On-pulses started in the current blink sequence; the launcher callback sets it back to 0
     * before each new chain.
     */
    private int count = 0;
    private ALLAVIO_SPUtils sp;
    private Runnable flashOnOff;
    /**
     * Static so the nested CheckIfLauncherApp can reach a Context; it is set again on every posted
     * notification.
     */
    public static Context mContext;

    /**
     * Blink timing: how long the flash stays on and off in milliseconds, and time_flash is how
     * many on-pulses one sequence makes.
     */
    private int on_delay_time = 100;
    private int off_delay_time = 300;
    private int time_flash = 3;


    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {

        String notificationPackage = sbn.getPackageName();
        Log.e(LOG_TAG + "_PACKAGE", notificationPackage);
        mContext = getApplicationContext();
        sp = new ALLAVIO_SPUtils(mContext);

        // The colour service is checked and started for every notification, whether or not flash
        // blinking is enabled.
        if (!ALLAVIO_ServiceUtil.isMyServiceRunning(mContext, ALLAVIO_FakeColorService.class)) {
            Log.e("JNP__BootReceiver", "Fake Service started..");
            mContext.startService(new Intent(mContext, ALLAVIO_FakeColorService.class));
        } else {
            Log.e("JNP__BootReceiver", "Fake Service Already Running..");
        }

        // The preference defaults to false when unset, and the static call flag suppresses
        // blinking while a call is incoming.
        if (sp.read("IS_FLASH_NOTIFICATION", false) && !ALLAVIO_Constants.isINCOMING_CALL) {

            Log.e(LOG_TAG, "NOTIFICATION_ON");
            try {
                sp = new ALLAVIO_SPUtils(mContext);
                // One handler for every notification, so a new blink sequence can take the steps
                // of the one still running off it.
                if (handler == null) handler = new Handler();

                // A new Runnable replaces the field on each notification; the stop branch removes
                // whichever Runnable the field holds at that moment.
                flashOnOff = new Runnable() {
                    @Override
                    public void run() {

                        // count rises only when the flash turns on. With 3 pulses, 100 ms on and
                        // 300 ms off, the sequence is on, off, on, off, on, which takes about 900
                        // ms. The last on phase ends through ALLAVIO_FlashUtils.destroy() rather
                        // than turnOffFlash().
                        if (count < time_flash) {
                            try {
                                if (!ALLAVIO_FlashUtils.isFlashOn()) {
                                    ALLAVIO_FlashUtils.turnOnFlash();
                                    handler.postDelayed(this, on_delay_time);
                                    count++;
                                } else {
                                    ALLAVIO_FlashUtils.turnOffFlash();
                                    handler.postDelayed(this, off_delay_time);
                                }

                            } catch (Exception e) {
                                // Nothing is reposted after an exception, so the sequence stops
                                // and the flash stays in whatever state it had.
                                e.printStackTrace();
                            }
                        } else {
                            if (handler != null) {
                                handler.removeCallbacks(flashOnOff);
                            }
                            ALLAVIO_FlashUtils.destroy();
                        }
                    }
                };
            } catch (Exception e) {
                Log.e(LOG_TAG, "Exception " + e);
            }

            // The checker is built now but only executed when the two-second delay below has
            // passed.
            final CheckIfLauncherApp checker = new CheckIfLauncherApp(notificationPackage, new CheckIfLauncherApp.onFinished() {
                @Override
                public void finish(boolean isLauncher) {

                    if (isLauncher) {
                        Log.e(LOG_TAG, "LAUNCHER_APP");
                        if (ALLAVIO_FlashUtils.hasSupport(mContext)) {
                            // A sequence still running is dropped and the count reset, so every
                            // accepted notification gets the full time_flash pulses, one chain at
                            // a time.
                            handler.removeCallbacksAndMessages(null);
                            count = 0;
                            handler.postDelayed(flashOnOff, 0);
                        } else {
                            Log.e(LOG_TAG, "NO_CAMERA");
                        }
                    } else {
                        Log.e(LOG_TAG, "OTHER");
                    }
                }
            });

            // A separate throwaway handler delays the launcher check by 2 * 1000 = 2000 ms.
            Handler handlerr = new Handler();
            handlerr.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checker.execute();
                }
            }, 2 * 1000);

        } else {
            Log.e(LOG_TAG, "NOTIFICATION_OFF");
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {

    }

    /**
     * Decides whether pkgName owns an activity that answers ACTION_MAIN with CATEGORY_LAUNCHER,
     * that is, an app the user can open from the launcher.
     */
    public static class CheckIfLauncherApp extends AsyncTask<String, Void, Boolean> {
        String pkgName;
        onFinished onFinished;

        public CheckIfLauncherApp(String pkgName, onFinished onFinished) {
            this.pkgName = pkgName;
            this.onFinished = onFinished;
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            // The launcher activities of all installed apps are scanned, and package names are
            // compared ignoring case. The first match gives true and no match gives false, so a
            // notification from a package without a launcher entry is logged as "OTHER" and never
            // blinks.
            final PackageManager pm = mContext.getPackageManager();
            final Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            final List<ResolveInfo> resInfos = pm.queryIntentActivities(intent, PackageManager.GET_META_DATA);

            for (ResolveInfo temp : resInfos) {
                if (temp.activityInfo.applicationInfo.packageName.equalsIgnoreCase(pkgName)) {
                    return true;
                }
            }


            return false;
        }

        @Override
        protected void onPostExecute(Boolean bool) {
            super.onPostExecute(bool);
            onFinished.finish(bool);
        }


        /**
         * Receives the launcher check's result once the background lookup finishes.
         */
        public interface onFinished {
            void finish(boolean isLauncher);
        }

    }
}
