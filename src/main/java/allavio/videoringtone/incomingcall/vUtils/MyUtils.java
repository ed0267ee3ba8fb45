package allavio.videoringtone.incomingcall.vUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ayoubfletcher.consentsdk.ConsentSDK;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.util.ArrayList;

import allavio.videoringtone.incomingcall.SplashActivity;
import allavio.videoringtone.incomingcall.my_utils.ALLAVIO_SPUtils;
import allavio.videoringtone.incomingcall.my_utils.Ui;

public class MyUtils {

    /**
     * Milliseconds within which a second tap on a debounced control is ignored.
     */
    public static int Const = 1000;

    public static int isFromScreen = 0;

    /**
     * The preloaded interstitial the screens show before moving on. Screens set it back to null
     * once it has been shown.
     */
    public static InterstitialAd interstitialAd;

    /**
     * Preloads an interstitial with the preload_intertial id unless one is already cached or the
     * id is the "11" placeholder. A failed load leaves it null, so screens go on without an ad.
     */
    public static void loadInterstitial(Context context) {
        if (interstitialAd != null || SplashActivity.preload_intertial.equalsIgnoreCase("11")) {
            return;
        }
        InterstitialAd.load(context, SplashActivity.preload_intertial, ConsentSDK.getAdRequest(context), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd ad) {
                interstitialAd = ad;
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                interstitialAd = null;
            }
        });
    }

    /**
     * A square of size design pixels, scaled by the screen width.
     */
    public static void setsize(Context context, View view, int size, boolean isSquare) {
        setsize(context, view, size, size, isSquare);
    }

    /**
     * Width scaled by the screen width, height by the screen height (see Ui).
     */
    public static void setsize(Context context, View view, int width, int height) {
        Ui.setHeightWidth(context, view, width, height);
    }

    /**
     * With keepRatio both sides are scaled by the screen width, so the design's shape is kept.
     */
    public static void setsize(Context context, View view, int width, int height, boolean keepRatio) {
        if (keepRatio) {
            Ui.setSize(view, Ui.scaleWidth(context, width), Ui.scaleWidth(context, height));
        } else {
            Ui.setHeightWidth(context, view, width, height);
        }
    }

    public static void setwidth(Context context, View view, int width) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = Ui.scaleWidth(context, width);
        view.setLayoutParams(params);
    }

    public static void Toast(Context context, String message) {
        android.widget.Toast.makeText(context, message, android.widget.Toast.LENGTH_SHORT).show();
    }

    public static void deleteFilem(String path) {
        if (path != null) {
            new File(path).delete();
        }
    }

    /**
     * The list stored under key as a JSON array of strings; empty when nothing is stored.
     */
    public static ArrayList<String> getArrayList(Context context, String key) {
        ArrayList<String> list = new ArrayList<>();
        String json = new ALLAVIO_SPUtils(context).readString(key);
        if (json != null) {
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    list.add(array.getString(i));
                }
            } catch (JSONException ignored) {
            }
        }
        return list;
    }

    public static void saveArrayList(Context context, ArrayList<String> list, String key) {
        new ALLAVIO_SPUtils(context).save(key, new JSONArray(list).toString());
    }

    /**
     * Opens the Do Not Disturb access screen; the result comes back under requestCode.
     */
    public static void getDndPermission(Context context, int requestCode) {
        ((Activity) context).startActivityForResult(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS), requestCode);
    }

    /**
     * Asks for the permissions not yet granted under request code 101. Returns true when all were
     * already granted and nothing was asked.
     */
    public static boolean checkPermission(Context context, String[] permissions) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        ActivityCompat.requestPermissions((Activity) context, missing.toArray(new String[0]), 101);
        return false;
    }
}
