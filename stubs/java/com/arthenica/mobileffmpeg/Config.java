/*
 * Stand-in for mobile-ffmpeg's Config (com.arthenica.mobileffmpeg), because mobile-ffmpeg is not
 * served by Maven Central. The return codes FFmpeg.execute gives.
 */
package com.arthenica.mobileffmpeg;

public class Config {

    public static final int RETURN_CODE_SUCCESS = 0;

    public static final int RETURN_CODE_CANCEL = 255;

    private Config() {
    }
}
