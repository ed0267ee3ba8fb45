/*
 * Stand-in for Google Mobile Ads' InterstitialAd, because the Mobile Ads SDK is not served by
 * Maven Central and there is no ad network here. A load always reports failure, so no
 * interstitial is ever made and the callers' flows go on without one.
 */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAd {

    /**
     * The failure is posted to the main thread, so the callback runs after this returns, as a
     * real network answer would.
     */
    public static void load(Context context, String adUnitId, AdRequest adRequest, InterstitialAdLoadCallback loadCallback) {
        new Handler(Looper.getMainLooper()).post(() -> loadCallback.onAdFailedToLoad(LoadAdError.noNetwork(adUnitId)));
    }

    public abstract void setFullScreenContentCallback(FullScreenContentCallback fullScreenContentCallback);

    public abstract void show(Activity activity);
}
