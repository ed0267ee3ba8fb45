package allavio.videoringtone.incomingcall.my_utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import allavio.videoringtone.incomingcall.R;

/**
 * Store links for this app. Each opens the Play Store app, or the same page in a browser when no
 * store app is installed.
 */
public class ALLAVIO_AppUtils {

    public static void shareApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + context.getPackageName());
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.app_name)));
    }

    public static void rateApp(Context context) {
        openStore(context, "details?id=" + context.getPackageName(), "apps/details?id=" + context.getPackageName());
    }

    /**
     * Other apps of the publisher, named by the first part of this package.
     */
    public static void moreApp(Context context) {
        String publisher = context.getPackageName().split("\\.")[0];
        openStore(context, "search?q=pub:" + publisher, "search?q=pub:" + publisher + "&c=apps");
    }

    private static void openStore(Context context, String marketPath, String webPath) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + marketPath)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/" + webPath)));
        }
    }
}
