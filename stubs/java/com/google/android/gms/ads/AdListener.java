/*
 * Stand-in for Google Mobile Ads' AdListener, because the Mobile Ads SDK is not served by Maven
 * Central. AdLoader reports its failed load here.
 */
package com.google.android.gms.ads;

import androidx.annotation.NonNull;

public abstract class AdListener {

    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
    }
}
