package allavio.videoringtone.incomingcall.vUtils;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telecom.Call;
import android.telecom.TelecomManager;

import java.util.Locale;

import allavio.videoringtone.incomingcall.service.ALLAVIO_ColorPhoneScreenService;

/**
 * Call helpers shared by the call screens and CallService: the permissions and default-dialer role
 * the call screen needs, the caller's number, name and photo, and the waiting-call window.
 */
public class ColorCallUtil {

    public static final String CONTACT_NUMBER = "CONTACT_NUMBER";

    /**
     * The runtime permissions asked for by PermissionPage's basic row.
     */
    public static String[] permiss = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_CALL_LOG};

    /**
     * The call that just ended, recorded by CallService for the after-call dialog.
     */
    public static Call afterCall;

    private static CallWaitingWindow waitingWindow;

    public static boolean isDefaultDialer(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager roleManager = context.getSystemService(RoleManager.class);
            return roleManager.isRoleHeld(RoleManager.ROLE_DIALER);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            return context.getPackageName().equals(telecomManager.getDefaultDialerPackage());
        }
        return false;
    }

    /**
     * Asks the user to make packageName the default dialer; the answer comes back to the activity
     * under requestCode. From Android Q an app can request the role only for itself, so handing it
     * to another package opens the default-apps settings.
     */
    public static void setDefaultDialer(Context context, String packageName, int requestCode) {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (context.getPackageName().equals(packageName)) {
                intent = context.getSystemService(RoleManager.class).createRequestRoleIntent(RoleManager.ROLE_DIALER);
            } else {
                intent = new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS);
            }
        } else {
            intent = new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER);
            intent.putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, packageName);
        }
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * The phone app that came with the system, or null when none is found.
     */
    public static String getSystemDialer(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            String packageName = telecomManager.getSystemDialerPackage();
            if (packageName != null) {
                return packageName;
            }
        }
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_DIAL), 0)) {
            if ((info.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                return info.activityInfo.packageName;
            }
        }
        return null;
    }

    /**
     * Everything PermissionPage lists: the basic permissions, drawing over apps, and the
     * notification listener below API 23 or the default dialer role and DND access from 23.
     */
    public static boolean onlycheckPermissions(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return onlycheckOtherPermissions(context);
        }
        return onlycheckOtherPermissions(context) && isDefaultDialer(context);
    }

    /**
     * The same as onlycheckPermissions without the default dialer role.
     */
    public static boolean onlycheckOtherPermissions(Context context) {
        if (!ALLAVIO_MyPermission.hasPermission(context, permiss) || !ALLAVIO_MyPermission.isScreenOverlay(context)) {
            return false;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return ALLAVIO_MyPermission.isNotificationServiceEnabled(context);
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return notificationManager.isNotificationPolicyAccessGranted();
    }

    /**
     * The call's phone number, or "Unknown" for no call or a hidden number.
     */
    public static String getNumber(Call call) {
        if (call == null || call.getDetails() == null || call.getDetails().getHandle() == null) {
            return "Unknown";
        }
        String number = call.getDetails().getHandle().getSchemeSpecificPart();
        return number == null || number.isEmpty() ? "Unknown" : number;
    }

    /**
     * The contact's display name, or the literal "Unknown" when no contact matches or the lookup
     * fails (for example without the contacts permission).
     */
    public static String getContactName(Context context, String number) {
        String contactName = "Unknown";
        try {
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            Cursor cursor = context.getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    contactName = cursor.getString(0);
                }
                cursor.close();
            }
        } catch (Exception e) {
        }
        return contactName;
    }

    /**
     * The contact's photo, the dial thumbnail for a contact without one, or null when the lookup
     * fails.
     */
    public static Bitmap getContactPhoto(Context context, String number) {
        try {
            return ALLAVIO_ColorPhoneScreenService.getContactPhoto(context, number);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * For example 65 gives "01:05" and 3725 gives "01:02:05".
     */
    public static String getTimeFromSeconds(long seconds) {
        long hours = seconds / 3600;
        long minutes = seconds % 3600 / 60;
        long secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.getDefault(), "%02d:%02d", minutes, secs);
    }

    /**
     * Shows the waiting window for call; the context is CallService, which answers its buttons.
     */
    public static void showWaitingPop(Context context, Call call) {
        cleanUpWaiting();
        waitingWindow = new CallWaitingWindow(context, call, (CallWaitingWindow.onWaitingListner) context);
        waitingWindow.showWindow();
    }

    /**
     * Points the waiting window at call, showing the window when none is up.
     */
    public static void updateWindow(Context context, Call call) {
        if (waitingWindow == null) {
            showWaitingPop(context, call);
        } else {
            waitingWindow.updateCall(call);
        }
    }

    public static void cleanUpWaiting() {
        if (waitingWindow != null) {
            waitingWindow.finishWindow();
            waitingWindow = null;
        }
    }
}
