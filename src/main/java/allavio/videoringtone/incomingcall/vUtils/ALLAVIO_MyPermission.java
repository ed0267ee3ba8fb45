/*
 * Checks and opens the access the call screens need: runtime permissions, which
 * StartActivity.hasPermissions checks, the notification listener setting, and drawing over other
 * apps. Each start method casts the context to an Activity and opens a system settings screen, so
 * the user's choice comes back in onActivityResult under requestCode, where the matching check has
 * to run again.
 */
package allavio.videoringtone.incomingcall.vUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import allavio.videoringtone.incomingcall.StartActivity;

public class ALLAVIO_MyPermission {

    public static boolean hasPermission(Context context, String[] permissions) {
        return StartActivity.hasPermissions(context, permissions);
    }

    /**
     * True when one of the enabled notification listeners belongs to this app.
     */
    public static boolean isNotificationServiceEnabled(Context context) {
        // The secure setting lists enabled listeners as colon-separated flattened component names
        // (package/class), so matching the package plus a slash finds this app's listener; a
        // missing setting counts as not enabled.
        String listeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        if (listeners != null) {
            for (String name : listeners.split(":")) {
                if (name.startsWith(context.getPackageName() + "/")) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void startNotificationService(Context context, int requestCode) {
        ((Activity) context).startActivityForResult(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"), requestCode);
    }

    /**
     * Drawing over other apps needs no grant below API 23.
     */
    public static boolean isScreenOverlay(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    /**
     * The package URI opens the overlay switch for this app rather than the full list.
     */
    public static void startScreenOverlay(Context context, int requestCode) {
        ((Activity) context).startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.getPackageName())), requestCode);
    }
}
