/*
 * Holds app-wide static values: a count, the default video and GIF locations, and mutable flags
 * that components share as global state.
 */
package allavio.videoringtone.incomingcall.my_utils;

import android.content.Context;

public class ALLAVIO_Constants {

    public static int offline_videos = 2;

    public static String DEFAULT_VIDEO(Context context) {

        return "android.resource://" + context.getPackageName() + "/raw/v0_video";
    }

    public static String DEFAULT_GIF = "file:///android_asset/gif/gif_0.gif";
    /**
     * ALLAVIO_MyPhoneStateReceiver's listener sets this to true on RINGING and back to false on
     * IDLE.
     */
    public static boolean isINCOMING_CALL;
    public static boolean allpermissionok;
    public static boolean isColorScreen;
}
