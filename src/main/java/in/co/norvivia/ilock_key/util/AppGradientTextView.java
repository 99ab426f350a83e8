/*
 * Paints the text with a horizontal LinearGradient set as the shader of the view's own text paint,
 * running from x 0 to the view width.
 */
package in.co.norvivia.ilock_key.util;

import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text view that draws its text with a left-to-right gradient across its width.
 */
public class AppGradientTextView extends AppCompatTextView {

    public AppGradientTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The shader is rebuilt only when the layout changed, since its end point depends on the
        // width; CLAMP repeats the end colours beyond either edge.
        if (changed) {
            getPaint().setShader(new LinearGradient(0, 0, getWidth(), 0,
                    0xFF0D47A1, 0xFF00897B, Shader.TileMode.CLAMP));
        }
    }
}
