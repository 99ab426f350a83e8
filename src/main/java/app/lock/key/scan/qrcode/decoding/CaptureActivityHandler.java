/*
 * Drives the scan loop on the main thread. The constructor starts the decode thread and asks for a
 * first frame and a first autofocus. Each failed decode asks for the next frame, and each
 * autofocus result asks for another focus while still previewing. A success switches state and
 * hands the result to the activity; after that neither request is made again, so frames and
 * focusing stop.
 */
package app.lock.key.scan.qrcode.decoding;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import app.lock.key.scan.qrcode.camera.CameraManager;
import app.scan.callback.ViewfinderResultCallback;

import in.co.norvivia.ilock_key.R;
import in.co.norvivia.ilock_key.qrcode.activity.CaptureActivity;

import java.util.Collection;

/**
 * Runs the scan on the main thread: starts the decode thread, asks the camera for frames and
 * autofocus, and hands a decoded code to the activity.
 */
public final class CaptureActivityHandler extends Handler {

    public enum State {
        PREVIEW,
        SUCCESS,
        DONE
    }

    public final CaptureActivity activity;
    public final DecodeThread decodeThread;
    public State state;

    public CaptureActivityHandler(CaptureActivity activity, Collection<BarcodeFormat> decodeFormats,
                                  String characterSet) {
        // Bound to the main looper, so handleDecode runs on the UI thread whichever thread posts
        // the result.
        super(Looper.getMainLooper());
        this.activity = activity;
        decodeThread = new DecodeThread(this, decodeFormats, characterSet,
                new ViewfinderResultCallback(activity.viewfinderView));
        decodeThread.start();
        state = State.PREVIEW;
        // getHandler blocks until the decode thread has created its handler, so the first frame
        // goes to a running looper.
        CameraManager.cameraManager.requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
        CameraManager.cameraManager.requestAutoFocus(this, R.id.auto_focus);
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == R.id.auto_focus) {
            // Focusing goes on for as long as frames are being decoded.
            if (state == State.PREVIEW) {
                CameraManager.cameraManager.requestAutoFocus(this, R.id.auto_focus);
            }
        } else if (message.what == R.id.decode_succeeded) {
            state = State.SUCCESS;
            activity.handleDecode((Result) message.obj);
        } else if (message.what == R.id.decode_failed) {
            // No code in that frame: decode the next one.
            state = State.PREVIEW;
            CameraManager.cameraManager.requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
        }
    }
}
