/*
 * Turns the torch of the shared CameraManager's camera on or off by rewriting its flash mode
 * parameter.
 */
package app.lock.key.scan.qrcode.camera;

import android.hardware.Camera;

import java.util.List;

/**
 * Switches the torch of the open camera.
 */
public final class FlashlightManager {

    // False when no camera is open or it has no torch mode.
    public static boolean setFlashlight(boolean active) {
        Camera camera = CameraManager.cameraManager.camera;
        if (camera == null) {
            return false;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<String> modes = parameters.getSupportedFlashModes();
        // getSupportedFlashModes returns null when the camera has no flash at all, which is why
        // both checks are needed.
        if (modes == null || !modes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            return false;
        }
        parameters.setFlashMode(active ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
        return true;
    }
}
