/*
 * Posts each autofocus result 1.5 seconds late to the handler that asked, with success as a
 * Boolean in obj, so a handler that asks again focuses about every 1.5 seconds.
 */
package app.lock.key.scan.qrcode.camera;

import android.hardware.Camera;
import android.os.Handler;

/**
 * Hands an autofocus result to the handler that asked for it, after a pause, so focusing repeats
 * at that pace.
 */
public final class CameraAutoFocusCallback implements Camera.AutoFocusCallback {
    private static final long AUTO_FOCUS_INTERVAL_MS = 1500L;

    public Handler autoFocusHandler;
    public int autoFocusMessage;

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        if (autoFocusHandler != null) {
            autoFocusHandler.sendMessageDelayed(autoFocusHandler.obtainMessage(autoFocusMessage, success),
                    AUTO_FOCUS_INTERVAL_MS);
            // Cleared so that one request yields one message.
            autoFocusHandler = null;
        }
    }
}
