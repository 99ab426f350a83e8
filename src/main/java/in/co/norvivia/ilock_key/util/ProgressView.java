/*
 * Draws a 270-degree arc that advances 6 degrees per frame, and onDraw requests the next frame
 * itself. The colour index counts completed turns, so angle runs up to 360 times the number of
 * colours before it wraps.
 */
package in.co.norvivia.ilock_key.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A spinning progress ring: an arc that turns while the view is shown, drawn in the stroke colours
 * one after another, a turn each.
 */
public class ProgressView extends View {

    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bounds = new RectF();
    /**
     * The array must hold at least one colour, because onDraw divides by its length.
     */
    public int[] strokeColors = {0xFF4C4C4C};
    public float angle;

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setStrokeColors(int[] colors) {
        strokeColors = colors;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        paint.setStrokeWidth(stroke);
        // With two colours, angles 0 to 354 pick index 0 and 360 to 714 pick index 1. The modulo
        // also keeps the index in range when setStrokeColors shrinks the array partway through a
        // cycle.
        paint.setColor(strokeColors[(int) (angle / 360) % strokeColors.length]);
        // The bounds are inset by the stroke width, a tenth of the shorter side, so the thick
        // round stroke is not clipped at the edges.
        bounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        canvas.drawArc(bounds, angle % 360, 270, false, paint);
        angle = (angle + 6) % (360f * strokeColors.length);
        postInvalidateOnAnimation();
    }
}
