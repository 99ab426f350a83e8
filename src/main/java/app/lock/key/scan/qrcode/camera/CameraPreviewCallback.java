/*
 * Sends the next preview frame to the stored handler, then drops the handler, so later frames go
 * nowhere until another request sets it again.
 */
package app.lock.key.scan.qrcode.camera;

import android.hardware.Camera;
import android.os.Handler;

/**
 * Hands one preview frame (data, width in arg1, height in arg2) to the handler that asked for it.
 */
public final class CameraPreviewCallback implements Camera.PreviewCallback {
    public Handler previewHandler;
    public int previewMessage;

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (previewHandler != null) {
            // The frame size is read from the camera parameters for each frame.
            Camera.Size size = camera.getParameters().getPreviewSize();
            previewHandler.obtainMessage(previewMessage, size.width, size.height, data).sendToTarget();
            previewHandler = null;
        }
    }
}
