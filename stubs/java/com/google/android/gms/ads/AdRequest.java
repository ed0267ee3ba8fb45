/*
 * Stand-in for Google Mobile Ads' AdRequest, because the Mobile Ads SDK is not served by Maven
 * Central. A request carries no targeting here: there is no ad network to send it to.
 */
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
