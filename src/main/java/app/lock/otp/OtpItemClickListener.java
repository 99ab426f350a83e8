/*
 * Passes a click on one row of the OTP device list to the list activity's item-click handler.
 */
package app.lock.otp;

import android.view.View;

import in.co.norvivia.ilock_key.app_otp.OtpDevicesListActivity;

// Otp Devices List Item Click Listener
final public class OtpItemClickListener implements View.OnClickListener {
    public final OtpDevicesListActivity.DeviceListAdapter adapter; // отдельно сохраняем вью и позицию
    public final View                                     view;
    public final int                                      position;

    public OtpItemClickListener( OtpDevicesListActivity.DeviceListAdapter adapter, View v, int pos ) {
        this.adapter = adapter;
        view     = v;
        position = pos;
    }

    @Override
    public final void onClick(View v) {
        // Uses the stored row view and position, not v, with a null parent and the position reused
        // as the id.
        adapter.activity.onItemClick( null, view, position, position );
    }
}
