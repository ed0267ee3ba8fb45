/*
 * Stand-in for Google Mobile Ads' AdSize, because the Mobile Ads SDK is not served by Maven
 * Central. A banner size in dp.
 */
package com.google.android.gms.ads;

import android.content.Context;

import androidx.annotation.NonNull;

public class AdSize {

    /** Height in dp of a standard anchored banner. */
    private static final int BANNER_HEIGHT = 50;

    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** A banner as wide as the given width in dp, at the standard banner height. */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, BANNER_HEIGHT);
    }

    @NonNull
    @Override
    public String toString() {
        return width + "x" + height;
    }
}
