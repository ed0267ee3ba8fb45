/*
 * Stand-in for Google Mobile Ads' MediaContent, because the Mobile Ads SDK is not served by Maven
 * Central. The media of a loaded native ad; no ad is ever loaded here.
 */
package com.google.android.gms.ads;

public interface MediaContent {
    VideoController getVideoController();
}
