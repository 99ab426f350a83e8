/*
 * Starts CaptureActivity from the host activity when clicked and tags the intent with the AUTO
 * origin under "ActivityFrom". It differs from the OTP button's listener only in that value, so
 * the scanner alone decides how the modes differ.
 */
package in.co.norvivia.ilock_key.base_app;

import android.content.Intent;
import android.view.View;

import in.co.norvivia.ilock_key.qrcode.activity.CaptureActivity;

/**
 * AUTO button: opens the scanner in AUTO mode.
 */
public class AutoCaptureClickListener implements View.OnClickListener {
    public final BaseMainActivity activity;

    public AutoCaptureClickListener(BaseMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(activity, CaptureActivity.class);
        intent.putExtra("ActivityFrom", "AUTO");
        activity.startActivity(intent);
    }
}
