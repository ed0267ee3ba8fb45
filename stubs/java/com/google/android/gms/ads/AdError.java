/*
 * Stand-in for Google Mobile Ads' AdError, because the Mobile Ads SDK is not served by Maven
 * Central. It tells why an ad could not be loaded or shown.
 */
package com.google.android.gms.ads;

import androidx.annotation.NonNull;

public class AdError {

    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @NonNull
    @Override
    public String toString() {
        return "AdError " + code + ": " + message;
    }
}
