/*
 * Switches scanning on or off for the OTP device list from one button, going by the activity's
 * scanning flag.
 */
package app.lock.otp;

import android.view.View;

import in.co.norvivia.ilock_key.app_otp.OtpDevicesListActivity;

// Otp DeviceList Scan Toggle Click Listener
public final class OtpToggleClickListener implements View.OnClickListener {
    public final OtpDevicesListActivity activity;

    public OtpToggleClickListener( OtpDevicesListActivity act ) {
        activity = act;
    }

    @Override
    public final void onClick(View v) {
        boolean state;
        // A new scan starts from an empty list, with the adapter refreshed so stale rows vanish.
        if( !activity.scanning ) {
            activity.adapter.devices.clear();
            activity.adapter.notifyDataSetChanged();
            state = true;
        } else
            state = false;

        activity.setScanningState( state );
    }
}
