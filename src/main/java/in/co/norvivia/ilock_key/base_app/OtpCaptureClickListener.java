/*
 * Launches CaptureActivity on click with "ActivityFrom" set to OTP. Apart from that value it
 * matches the AUTO listener, so any difference between the two scan modes lives in the scanner.
 */
package in.co.norvivia.ilock_key.base_app;

import android.content.Intent;
import android.view.View;

import in.co.norvivia.ilock_key.qrcode.activity.CaptureActivity;

/**
 * OTP button: opens the scanner in OTP mode.
 */
public class OtpCaptureClickListener implements View.OnClickListener {
    public final BaseMainActivity activity;

    public OtpCaptureClickListener(BaseMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(activity, CaptureActivity.class);
        intent.putExtra("ActivityFrom", "OTP");
        activity.startActivity(intent);
    }
}
