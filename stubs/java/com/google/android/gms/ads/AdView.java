/*
 * Stand-in for Google Mobile Ads' banner AdView, because the Mobile Ads SDK is not served by Maven
 * Central and there is no ad network here. It is an empty FrameLayout: a banner load finds no ad,
 * so nothing is shown.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private static final String TAG = "AdView";
    private String adUnitId;
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    /** No ad network answers, so the banner stays empty. */
    public void loadAd(AdRequest adRequest) {
        Log.i(TAG, "banner " + adSize + ": " + LoadAdError.noNetwork(adUnitId));
    }
}
