/*
 * Stand-in for Google Mobile Ads' VideoController, because the Mobile Ads SDK is not served by
 * Maven Central. It belongs to a loaded native ad's media, and no ad is ever loaded here.
 */
package com.google.android.gms.ads;

public abstract class VideoController {

    public abstract void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks);

    public abstract static class VideoLifecycleCallbacks {

        public void onVideoEnd() {
        }
    }
}
