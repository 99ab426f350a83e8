/*
 * Decodes a QR code from an image Uri and reports the text back through the capture activity. run
 * calls decodeQR, dismisses the activity's progress dialog, and on success returns the text as
 * qr_scan_result in a result Intent, then finishes the activity; otherwise it shows a short toast.
 * decodeQR reads the image bounds, picks a downsampling factor, decodes the bitmap into
 * activity.lastBitmap and hands it to a ZXing QRCodeReader.
 */
package app.qrcode.handler;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import app.qrcode.source.BitmapLuminanceSource;

import in.co.norvivia.ilock_key.R;
import in.co.norvivia.ilock_key.qrcode.activity.CaptureActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class QrDecodeTask implements Runnable {
    private final CaptureActivity activity;
    private final Uri uri;
    public QrDecodeTask(CaptureActivity activity, Uri uri){
        this.activity=activity;
        this.uri=uri;
    }

    @Override
    public void run() {
        Result rawResult=decodeQR(uri);
        activity.progressDialog.dismiss();
        if (rawResult != null) {
            // Close the activity on successful decoding
            Intent data = new Intent();
            // Starting from the incoming extras returns them to the caller along with the result;
            // a fresh Bundle covers an activity started without extras.
            Bundle bundle = activity.getIntent().getExtras();
            if (null == bundle) {
                bundle = new Bundle();
            }
            bundle.putString("qr_scan_result", rawResult.getText());
            data.putExtras(bundle);
            activity.setResult(Activity.RESULT_OK, data);
            activity.finish();
        } else {
            Toast.makeText(activity, R.string.note_identify_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private Result decodeQR(Uri uri) {
        // A null Uri skips decoding and sends run to the failure toast.
        if (uri == null) {
            return null;
        }
        Hashtable<DecodeHintType, Object> hints = new Hashtable<>();
        // Tells ZXing which character set to use for byte-mode text.
        hints.put(DecodeHintType.CHARACTER_SET, "UTF8");
        BitmapFactory.Options options = new BitmapFactory.Options();
        // First pass only reads the image bounds
        options.inJustDecodeBounds = true;
        String scheme = uri.getScheme();
        // Only content and file Uris get the bounds pass; for others outWidth and outHeight stay
        // 0, so the loop below keeps sampleSize at 1.
        if (!"content".equals(scheme) && !"file".equals(scheme)) {
            Log.e("readBitmapScale", "Unable to close content: " + uri);
        } else {
            InputStream stream = null;
            try {
                stream = activity.getContentResolver().openInputStream(uri);
                BitmapFactory.decodeStream(stream, null, options);
            } catch (Exception e) {
                Log.w("readBitmapScale", "Unable to open content: " + uri, e);
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        Log.e("readBitmapScale", "Unable to close content: " + uri, e);
                    }
                }
            }
        }
        // Grow the sample size until neither side exceeds 1.4 times 500 px
        int sampleSize = 1;
        for (int i = 0; i < Integer.MAX_VALUE; i++) {
            int width = options.outWidth / sampleSize;
            int height = options.outHeight / sampleSize;
            // Since 500 * 1.4 = 700, each test reduces to side > 700. For example, 3000 x 2000
            // grows through 2, 3 and 4 (750 px still too wide) and stops at 5 with 600 x 400.
            if ((width > 500 && width > 500 * 1.4) || (height > 500 && height > 500 * 1.4)) {
                sampleSize++;
            } else {
                break;
            }
        }
        // BitmapFactory rounds a non-power-of-two sample size down, so 5 actually decodes at one
        // quarter size.
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        // RGB_565 uses two bytes per pixel, half of ARGB_8888.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap;
        try {
            // A second stream is needed because the first was closed after the bounds pass; any
            // Throwable here, such as running out of memory, leaves bitmap null.
            bitmap = BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(uri), null, options);
        } catch (Throwable e) {
            e.printStackTrace();
            bitmap = null;
        }
        // Set even when decoding failed, so lastBitmap may be null.
        activity.lastBitmap = bitmap;
        BitmapLuminanceSource source = new BitmapLuminanceSource(bitmap);
        com.google.zxing.BinaryBitmap binaryBitmap = new com.google.zxing.BinaryBitmap(new HybridBinarizer(source));
        com.google.zxing.qrcode.QRCodeReader reader = new com.google.zxing.qrcode.QRCodeReader();
        try {
            return reader.decode(binaryBitmap, hints);
        } catch (NotFoundException | ChecksumException | FormatException e) {
            e.printStackTrace();
            return null;
        }
    }
}
