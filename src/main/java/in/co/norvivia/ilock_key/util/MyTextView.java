/*
 * Adds nothing to AppCompatTextView; with only the context-and-attributes constructor, it is built
 * by layout inflation.
 */
package in.co.norvivia.ilock_key.util;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The app's text view, used in layouts for labels, tabs and text buttons.
 */
public class MyTextView extends AppCompatTextView {

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
