/*
 * A looper thread whose DecodeHandler receives frames. getHandler waits on a latch until run has
 * created that handler, so callers on other threads never see it unset. The decode hints are built
 * once in the constructor and handed to that handler.
 */
package app.lock.key.scan.qrcode.decoding;

import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ResultPointCallback;

import java.util.Collection;
import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;

/**
 * The thread that decodes preview frames, off the main thread.
 */
public final class DecodeThread extends Thread {
    public final CaptureActivityHandler captureHandler;
    public final Hashtable<DecodeHintType, Object> hints = new Hashtable<>();
    public final CountDownLatch handlerInitLatch = new CountDownLatch(1);
    public Handler handler;

    public DecodeThread(CaptureActivityHandler captureHandler, Collection<BarcodeFormat> decodeFormats,
                        String characterSet, ResultPointCallback resultPointCallback) {
        this.captureHandler = captureHandler;
        // Hashtable rejects null values, so optional hints are added only when they are given.
        if (decodeFormats != null) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        }
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, resultPointCallback);
    }

    // Waits until the thread's looper and handler exist.
    public Handler getHandler() {
        try {
            handlerInitLatch.await();
        } catch (InterruptedException ie) {
            // continue
        }
        // If the wait is interrupted, the handler may not exist yet and null is returned.
        return handler;
    }

    @Override
    public void run() {
        Looper.prepare();
        handler = new DecodeHandler(captureHandler, hints);
        handlerInitLatch.countDown();
        Looper.loop();
    }
}
