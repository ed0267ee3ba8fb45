/*
 * Stand-in for mobile-ffmpeg's FFmpeg (com.arthenica.mobileffmpeg), because mobile-ffmpeg is not
 * served by Maven Central. It runs this machine's ffmpeg (Debian's /usr/bin/ffmpeg) with the same
 * arguments, logs its output and returns its exit code.
 */
package com.arthenica.mobileffmpeg;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {

    private static final String TAG = "mobile-ffmpeg";
    private static final String FFMPEG = "/usr/bin/ffmpeg";
    /** What execute returns when ffmpeg could not be run through. */
    private static final int RETURN_CODE_NOT_RUN = 1;

    private FFmpeg() {
    }

    /**
     * Blocks until ffmpeg ends. "-nostdin" keeps it from waiting on the terminal. An interrupted
     * wait stops ffmpeg and gives Config.RETURN_CODE_CANCEL.
     */
    public static int execute(String[] arguments) {
        List<String> command = new ArrayList<>();
        command.add(FFMPEG);
        command.add("-nostdin");
        command.addAll(Arrays.asList(arguments));
        Process process;
        try {
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
        } catch (IOException e) {
            Log.e(TAG, "Could not start " + FFMPEG, e);
            return RETURN_CODE_NOT_RUN;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                Log.d(TAG, line);
            }
            int rc = process.waitFor();
            Log.i(TAG, "ffmpeg exited with " + rc);
            return rc;
        } catch (IOException e) {
            Log.e(TAG, "Reading ffmpeg's output failed", e);
            process.destroy();
            return RETURN_CODE_NOT_RUN;
        } catch (InterruptedException e) {
            process.destroy();
            Thread.currentThread().interrupt();
            return Config.RETURN_CODE_CANCEL;
        }
    }
}
