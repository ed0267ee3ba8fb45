/*
 * Stand-in for ScalableVideoView's ScalableType (com.yqritc.scalablevideoview), because
 * ScalableVideoView is not served by Maven Central. How the video is fitted into the view; the app
 * uses only FIT_XY.
 */
package com.yqritc.scalablevideoview;

public enum ScalableType {
    /** Stretched to fill the whole view, ignoring the video's aspect ratio. */
    FIT_XY
}
