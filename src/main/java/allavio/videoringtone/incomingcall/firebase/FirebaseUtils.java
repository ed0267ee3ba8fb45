/*
 * Static helpers and shared values for the video feature: the server endpoint and password that
 * LoadResponseTask posts, the list it fills, time formatting, a connectivity check, and string
 * slicing that turns a video URL into its thumbnail URL.
 */
package allavio.videoringtone.incomingcall.firebase;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class FirebaseUtils {

    /**
     * Replaced as a whole by LoadResponseTask after each parse.
     */
    public static ArrayList<Video> video = new ArrayList<>();
    public static String category_video = "Dev_RomanticVideoRingtone_JNP";
    public static String category_color_screen = "Dev_Caller_Color_Screen_LED_Flash_JNP";

    public static String VIDEO_DIRECTORY_NAME = "Audio_baxley_photolyrical_videostatusmaker";
    public static String song_url = "https://videostatus.example/getvideostatus.php";
    public static String pass = "YOUR_SERVER_PASSWORD";



    /**
     * Turns milliseconds into minutes:seconds, and minutes do not wrap at an hour: 125000 gives
     * 02:05 and 3725000 gives 62:05.
     */
    public static String getDuration(int duration) {
        return String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(duration),
                TimeUnit.MILLISECONDS.toSeconds(duration) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)));
    }

    /**
     * Seconds to h:mm:ss: 3725 gives hours 1, minutes 62-60=2 and seconds 5, so 1:02:05.
     */
    public static String durationInSecondsToString(int duration) {
        int hours = duration / 3600;
        int minutes = (duration / 60) - (hours * 60);
        int seconds = duration - (hours * 3600) - (minutes * 60);
        return String.format("%d:%02d:%02d", hours, minutes, seconds);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // False when there is no active network, and also when one exists but is not connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Yields the same .webp path as getWebPThumb.
     */
    public static String getPNGThumb(String main_url) {

        String prefix = getPrefix(main_url);

        String name = getName(main_url).replace(".mp4", ".webp");

        String webp = TextUtils.concat(prefix, "/thumbs/", name).toString();

        return webp;
    }

    /**
     * Puts the file in a thumbs folder beside the video and swaps .mp4 for .webp, so a/b/c.mp4
     * becomes a/b/thumbs/c.webp.
     */
    public static String getWebPThumb(String main_url) {

        String prefix = getPrefix(main_url);

        String name = getName(main_url).replace(".mp4", ".webp");

        String webp = TextUtils.concat(prefix, "/thumbs/", name).toString();

        return webp;
    }

    public static String getPrefix(String full_path) {

        // Everything before the last slash; with no slash, lastIndexOf gives -1 and substring
        // throws.
        return full_path.substring(0, full_path.lastIndexOf('/'));
    }

    public static String getName(String full_path) {

        // Everything after the last slash, or the whole string when there is no slash.
        return full_path.substring(full_path.lastIndexOf('/') + 1);
    }

}
