/*
 * Stand-in for Google Mobile Ads' FullScreenContentCallback, because the Mobile Ads SDK is not
 * served by Maven Central. Full-screen ads (interstitial, app open) report through it.
 */
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
