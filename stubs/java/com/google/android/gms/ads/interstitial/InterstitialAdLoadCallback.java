/*
 * Stand-in for Google Mobile Ads' InterstitialAdLoadCallback, because the Mobile Ads SDK is not
 * served by Maven Central. InterstitialAd.load answers through it.
 */
package com.google.android.gms.ads.interstitial;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {

    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
    }

    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
    }
}
