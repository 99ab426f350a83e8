/*
 * Runs on the decode thread's looper. Each decode message carries one NV21 frame with its width
 * and height; the frame is binarized and passed to a QR reader, and either the result or a failure
 * is posted back to the capture handler. A quit message stops the looper, which ends the thread.
 */
package app.lock.key.scan.qrcode.decoding;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import in.co.norvivia.ilock_key.R;

import java.util.Map;

/**
 * Decodes the preview frames sent to the decode thread and reports each result to the capture
 * handler.
 */
public final class DecodeHandler extends Handler {
    public final CaptureActivityHandler captureHandler;
    public final Map<DecodeHintType, Object> hints;
    public final QRCodeReader reader = new QRCodeReader();

    public DecodeHandler(CaptureActivityHandler captureHandler, Map<DecodeHintType, Object> hints) {
        // Built inside DecodeThread.run after Looper.prepare, so myLooper is the decode thread's
        // own looper.
        super(Looper.myLooper());
        this.captureHandler = captureHandler;
        this.hints = hints;
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == R.id.decode) {
            decode((byte[]) message.obj, message.arg1, message.arg2);
        } else if (message.what == R.id.quit) {
            Looper.myLooper().quit();
        }
    }

    private void decode(byte[] data, int width, int height) {
        // The first width * height bytes of an NV21 frame are its luminance.
        PlanarYUVLuminanceSource source =
                new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        // HybridBinarizer picks a black threshold for each local block, which copes with uneven
        // lighting across the frame.
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        Result rawResult = null;
        try {
            rawResult = reader.decode(bitmap, hints);
        } catch (ReaderException re) {
            // no code in this frame
        } finally {
            // reset clears the reader's state between frames, whether the decode worked or not.
            reader.reset();
        }
        if (rawResult != null) {
            Message.obtain(captureHandler, R.id.decode_succeeded, rawResult).sendToTarget();
        } else {
            // A failure is still reported, because that is what makes the capture handler request
            // the next frame.
            Message.obtain(captureHandler, R.id.decode_failed).sendToTarget();
        }
    }
}
