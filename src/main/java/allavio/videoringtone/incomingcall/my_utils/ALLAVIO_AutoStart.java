/*
 * Opens the device maker's own settings screen for allowing the app to start automatically, when
 * the device has one. The target activity is picked by comparing Build.MANUFACTURER against a
 * fixed set of brands. The intent is resolved through the PackageManager first and started only if
 * it matches an installed activity. Every exception is caught and logged, so a call never throws
 * back to the caller.
 */
package allavio.videoringtone.incomingcall.my_utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.util.Log;

import java.util.List;

public class ALLAVIO_AutoStart {

    public static void autoStartup(Context context) {

        try {
            Intent intent = new Intent();
            // Each brand check uses equalsIgnoreCase, so "Xiaomi" and "XIAOMI" both match the
            // first branch.
            String manufacturer = Build.MANUFACTURER;

            String packageN = null;
            String className = null;

            if ("xiaomi".equalsIgnoreCase(manufacturer)) {
                //for xiomi
                packageN = "com.miui.securitycenter";
                className = "com.miui.permcenter.autostart.AutoStartManagementActivity";


            } else if ("oppo".equalsIgnoreCase(manufacturer)) {
                //for Oppo
                packageN = "com.coloros.safecenter";
                className = "com.coloros.safecenter.permission.startup.StartupAppListActivity";

            } else if ("vivo".equalsIgnoreCase(manufacturer)) {
                //for vivo
                packageN = "com.vivo.permissionmanager";
                className = "com.vivo.permissionmanager.activity.BgStartUpManagerActivity";

            } else if ("Letv".equalsIgnoreCase(manufacturer)) {
                //for Letv
                packageN = "com.letv.android.letvsafe";
                className = "com.letv.android.letvsafe.AutobootManageActivity";

            } else if ("Honor".equalsIgnoreCase(manufacturer)) {
                //for Honor
                packageN = "com.huawei.systemmanager";
                className = "com.huawei.systemmanager.optimize.process.ProtectActivity";

            } else if ("oneplus".equalsIgnoreCase(manufacturer)) {
                // for oneplus
                packageN = "com.oneplus.security";
                className = "com.oneplus.security.chainlaunch.view.ChainLaunchAppListAct\u200c\u200bivity";

            }

            // Any other manufacturer leaves both names null, so building the ComponentName throws,
            // the catch logs it, and no screen opens.
            intent.setComponent(new ComponentName(packageN, className));
            // An empty result means no installed activity matches this component, so startActivity
            // is skipped instead of failing with ActivityNotFoundException.
            List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (list.size() > 0) {
                context.startActivity(intent);
            }
        } catch (Exception e) {
            Log.e("Exception", String.valueOf(e));
        }
    }
}
