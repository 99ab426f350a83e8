/*
 * Draws the scanner overlay. It covers everything outside a centred square with MASK_COLOR,
 * outlines the square in white and marks the decoder's candidate points, then schedules its own
 * redraw after ANIMATION_DELAY ms. The decode thread adds points to possibleResultPoints and this
 * view consumes them, so each point is shown in one frame only.
 */
package in.co.norvivia.ilock_key.qrcode.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;

import app.lock.key.scan.qrcode.camera.CameraManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Drawn over the camera preview: dims all but a square frame in the middle and marks the candidate
 * points the decoder reports.
 */
public final class ViewfinderView extends View {
    private static final long ANIMATION_DELAY = 100L;
    private static final int MASK_COLOR = 0x60000000;
    private static final int POINT_COLOR = 0xC0FFBD21;

    // Filled from the decode thread, drawn and emptied here.
    public final List<ResultPoint> possibleResultPoints = Collections.synchronizedList(new ArrayList<>());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // The square's side is three quarters of the shorter edge, centred: on a 1080 x 1920 view,
        // side is 810, left is 135 and top is 555.
        int side = Math.min(width, height) * 3 / 4;
        int left = (width - side) / 2;
        int top = (height - side) / 2;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(MASK_COLOR);
        // Four rectangles cover the top band, the left strip, the right strip and the bottom band,
        // leaving exactly the square uncovered.
        canvas.drawRect(0, 0, width, top, paint);
        canvas.drawRect(0, top, left, top + side, paint);
        canvas.drawRect(left + side, top, width, top + side, paint);
        canvas.drawRect(0, top + side, width, height, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setColor(Color.WHITE);
        canvas.drawRect(left, top, left + side, top + side, paint);

        // The points are in preview frame coordinates; the preview fills this view.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(POINT_COLOR);
        Point resolution = CameraManager.cameraManager.previewResolution;
        // Iterating a synchronizedList needs its lock held, or the decode thread could add a point
        // in mid-loop.
        synchronized (possibleResultPoints) {
            if (resolution != null) {
                for (ResultPoint point : possibleResultPoints) {
                    // Scales from preview pixels to view pixels: with a 1920-wide preview on a
                    // 1080-wide view, x 960 maps to 540.
                    canvas.drawCircle(point.getX() * width / resolution.x, point.getY() * height / resolution.y,
                            6, paint);
                }
            }
            // Points are cleared even while the preview size is unknown, so unscaled points never
            // pile up.
            possibleResultPoints.clear();
        }
        postInvalidateDelayed(ANIMATION_DELAY);
    }
}
