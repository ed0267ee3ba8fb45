/*
 * Display helpers for the activities: the screen width in pixels and a full-screen window.
 */
package allavio.videoringtone.incomingcall.my_utils;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;

public class ALLAVIO_DisplayUtils {

    /**
     * In physical pixels, not dp.
     */
    public static int getDisplayWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Applies only to the window of the given activity.
     */
    public static void hideStatusBar(Activity activity) {
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
