package allavio.videoringtone.incomingcall;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;

import com.ayoubfletcher.consentsdk.ConsentSDK;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The manifest's application. It sets up the image loader the screens and the call overlay use,
 * and keeps the app open ad the splash shows.
 */
public class MyApplication extends Application {

    /**
     * True while one of the app's full screen ads is up.
     */
    public static boolean needToShow = false;

    public AppOpenAdManager appOpenAdManager;

    @Override
    public void onCreate() {
        super.onCreate();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        appOpenAdManager = new AppOpenAdManager();
    }

    /**
     * Shows the loaded app open ad and calls onShowAdComplete when it is gone. With no ad loaded,
     * onShowAdComplete is called at once, so the caller always goes on.
     */
    public void showAdIfAvailable(@NonNull Activity activity, @NonNull OnShowAdCompleteListener onShowAdCompleteListener) {
        appOpenAdManager.showAdIfAvailable(activity, onShowAdCompleteListener);
    }

    public interface OnShowAdCompleteListener {
        void onShowAdComplete();
    }

    /**
     * Loads one app open ad with the splash's ad id (SplashActivity.appopen_splash); "11" is the
     * placeholder for no ad.
     */
    public class AppOpenAdManager {

        private AppOpenAd appOpenAd = null;
        private boolean isLoadingAd = false;
        private boolean isShowingAd = false;

        public boolean isAdAvailable() {
            return appOpenAd != null;
        }

        public void loadAd(Context context) {
            if (isLoadingAd || isAdAvailable() || SplashActivity.appopen_splash.equalsIgnoreCase("11")) {
                return;
            }
            isLoadingAd = true;
            AppOpenAd.load(context, SplashActivity.appopen_splash, ConsentSDK.getAdRequest(context),
                    AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, new AppOpenAd.AppOpenAdLoadCallback() {
                        @Override
                        public void onAdLoaded(@NonNull AppOpenAd ad) {
                            appOpenAd = ad;
                            isLoadingAd = false;
                        }

                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            isLoadingAd = false;
                        }
                    });
        }

        private void showAdIfAvailable(final Activity activity, final OnShowAdCompleteListener listener) {
            if (isShowingAd) {
                return;
            }
            if (!isAdAvailable()) {
                listener.onShowAdComplete();
                return;
            }
            appOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    appOpenAd = null;
                    isShowingAd = false;
                    listener.onShowAdComplete();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                    appOpenAd = null;
                    isShowingAd = false;
                    listener.onShowAdComplete();
                }
            });
            isShowingAd = true;
            needToShow = true;
            appOpenAd.show(activity);
        }
    }
}
