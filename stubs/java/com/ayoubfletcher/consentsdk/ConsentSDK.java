/*
 * Stand-in for ConsentSDK (com.ayoubfletcher.consentsdk), the GDPR consent helper for AdMob,
 * because it is not served by Maven Central. The user here is outside the EEA, so no consent form
 * is ever shown: a consent check answers at once and ad requests need no consent flags.
 */
package com.ayoubfletcher.consentsdk;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;

public class ConsentSDK {

    private final Context context;
    private final String logTag;
    private final String publisherId;

    private ConsentSDK(Context context, String logTag, String publisherId) {
        this.context = context;
        this.logTag = logTag;
        this.publisherId = publisherId;
    }

    /** The user is outside the EEA. */
    public static boolean isUserLocationWithinEea(Context context) {
        return false;
    }

    /** Outside the EEA a request carries no consent flags. */
    public static AdRequest getAdRequest(Context context) {
        return new AdRequest.Builder().build();
    }

    /**
     * With the user outside the EEA there is no form to fill: Builder.dialog is made but never
     * shown, and the callback is told on the main thread that the location is not in the EEA.
     */
    public void checkConsent(ConsentCallback callback) {
        Log.d(logTag, "Consent for publisher " + publisherId + ": user outside the EEA, no form");
        Builder.dialog = new Dialog(context);
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(isUserLocationWithinEea(context)));
    }

    public interface ConsentCallback {
        void onResult(boolean isRequestLocationInEeaOrUnknown);
    }

    public static class Builder {

        /** The consent form's dialog; callers dismiss it once the check has answered. */
        public static Dialog dialog;

        private final Context context;
        private String logTag = "ConsentSDK";
        private String publisherId;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addCustomLogTag(String logTag) {
            this.logTag = logTag;
            return this;
        }

        public Builder addPublisherId(String publisherId) {
            this.publisherId = publisherId;
            return this;
        }

        public ConsentSDK build() {
            return new ConsentSDK(context, logTag, publisherId);
        }
    }
}
