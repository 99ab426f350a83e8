/*
 * Opens the camera, binds the preview surface, sets NV21 and starts the preview in openDriver;
 * only after that do requestPreviewFrame and requestAutoFocus act. Each request stores the asking
 * handler and message id in a reused callback object, which delivers once and then forgets the
 * handler. Callers must therefore ask again for every further frame or focus. The static instance
 * is the one the torch and the capture handler go through.
 */
package app.lock.key.scan.qrcode.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Opens the camera, runs its preview and hands single preview frames and autofocus results to the
 * handlers that ask for them.
 */
public final class CameraManager {
    public static CameraManager cameraManager;

    public final Context context;
    public Camera camera;
    public boolean previewing;
    // Size of the preview frames, set when the driver opens.
    public Point previewResolution;
    // Each request gets one frame, so a slow decode is never handed a backlog of frames.
    public boolean useOneShotPreviewCallback = true;
    public final CameraPreviewCallback previewCallback = new CameraPreviewCallback();
    public final CameraAutoFocusCallback autoFocusCallback = new CameraAutoFocusCallback();

    public CameraManager(Context context) {
        this.context = context;
    }

    public void openDriver(SurfaceHolder holder) throws IOException {
        // A camera that is already open is reused; only the surface, the format and the preview
        // are set again.
        if (camera == null) {
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("No back-facing camera");
            }
        }
        camera.setPreviewDisplay(holder);
        Camera.Parameters parameters = camera.getParameters();
        // The decoder reads the luminance plane at the start of an NV21 frame.
        parameters.setPreviewFormat(ImageFormat.NV21);
        camera.setParameters(parameters);
        // Taken from the same parameters object, whose preview size is not changed here.
        Camera.Size size = parameters.getPreviewSize();
        previewResolution = new Point(size.width, size.height);
        camera.startPreview();
        previewing = true;
    }

    /**
     * Delegates to FlashlightManager, which acts on the camera of CameraManager.cameraManager.
     */
    public boolean setTorch(boolean on) {
        return FlashlightManager.setFlashlight(on);
    }

    public void requestPreviewFrame(Handler handler, int message) {
        // Ignored while no preview runs, so a request made before openDriver, or without a camera,
        // is lost without notice.
        if (camera != null && previewing) {
            previewCallback.previewHandler = handler;
            previewCallback.previewMessage = message;
            if (useOneShotPreviewCallback) {
                camera.setOneShotPreviewCallback(previewCallback);
            } else {
                // Continuous mode still sends one message per request, because the callback drops
                // its handler after the first frame.
                camera.setPreviewCallback(previewCallback);
            }
        }
    }

    public void requestAutoFocus(Handler handler, int message) {
        if (camera != null && previewing) {
            autoFocusCallback.autoFocusHandler = handler;
            autoFocusCallback.autoFocusMessage = message;
            camera.autoFocus(autoFocusCallback);
        }
    }
}
