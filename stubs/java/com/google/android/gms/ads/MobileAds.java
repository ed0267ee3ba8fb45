/*
 * Stand-in for Google Mobile Ads' MobileAds (com.google.android.gms.ads), because the Mobile Ads
 * SDK is not served by Maven Central and there is no ad network here. Initialising has nothing to
 * set up, so it only tells the listener it is done.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {

    private MobileAds() {
    }

    /**
     * The listener is called on the main thread after this returns, as a real initialisation
     * would answer.
     */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(new InitializationStatus()));
    }
}
