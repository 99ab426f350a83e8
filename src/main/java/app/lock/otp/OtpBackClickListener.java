/*
 * Maps a click on its view to the OTP device list activity's onBackPressed, giving the button the
 * system back behaviour.
 */
package app.lock.otp;

import android.view.View;

import in.co.norvivia.ilock_key.app_otp.OtpDevicesListActivity;

// Otp DeviceList Back Button Click Listener
final public class OtpBackClickListener implements View.OnClickListener {
    public final OtpDevicesListActivity activity;

    public OtpBackClickListener( OtpDevicesListActivity act ) {
        activity = act;
    }

    @Override
    public final void onClick(View v) {
        activity.onBackPressed();
    }
}
