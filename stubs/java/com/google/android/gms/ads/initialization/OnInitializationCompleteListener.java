/*
 * Stand-in for Google Mobile Ads' OnInitializationCompleteListener, because the Mobile Ads SDK is
 * not served by Maven Central. MobileAds.initialize calls it once.
 */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
