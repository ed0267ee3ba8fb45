package allavio.videoringtone.incomingcall.my_utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.util.Log;

public class ALLAVIO_FlashUtils {

    public static android.hardware.Camera camera;
    public static android.hardware.Camera.Parameters params;

    public static String error = "Error Sorry, your device doesn't support flash light!";
    public static boolean isFlashOn;

    public static Boolean hasSupport(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

    }

    /**
     * Opens the camera once and keeps it in the static field. Later calls reuse it until
     * destroy().
     */
    public static void getCamera() {
        if (camera == null) {
            try {
                camera = android.hardware.Camera.open();
                params = camera.getParameters();
            } catch (Exception e) {
                Log.e("Camera Error", e.getMessage());
            }
        }
    }

    /**
     * isFlashOn makes repeated calls no-ops. Parameters are re-read before each change so the edit
     * starts from the camera's current settings. When the camera can't be opened, for example
     * while another app holds it, nothing changes.
     */
    public static void turnOnFlash() {
        if (!isFlashOn) {
            if (camera == null || params == null) {
                getCamera();
            }
            if (camera == null) {
                return;
            }

            params = camera.getParameters();
            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(params);
            camera.startPreview();
            isFlashOn = true;

        }

    }

    /**
     * Mirror of turnOnFlash. It only acts while isFlashOn is set.
     */
    public static void turnOffFlash() {
        if (isFlashOn) {
            if (camera == null || params == null) {
                getCamera();
            }
            if (camera == null) {
                return;
            }

            params = camera.getParameters();
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(params);
            camera.stopPreview();
            isFlashOn = false;

        }
    }

    /**
     * Releases the camera, which puts out the torch, and clears the field, so the next getCamera()
     * opens it again.
     */
    public static void destroy() {
        if (camera != null) {
            camera.release();
            camera = null;
            isFlashOn = false;
        }
    }

    public static boolean isFlashOn() {
        return isFlashOn;
    }
}
