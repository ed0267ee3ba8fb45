/*
 * Stand-in for Google Mobile Ads' LoadAdError, because the Mobile Ads SDK is not served by Maven
 * Central. Every load here ends with one, since there is no ad network to answer.
 */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    /** The code the SDK uses when a request could not reach the ad network. */
    private static final int ERROR_CODE_NETWORK_ERROR = 2;

    public LoadAdError(int code, String message) {
        super(code, message);
    }

    /** The error every load reports: no ad network can be reached. */
    public static LoadAdError noNetwork(String adUnitId) {
        return new LoadAdError(ERROR_CODE_NETWORK_ERROR, "No ad network to load ad unit " + adUnitId + " from");
    }
}
