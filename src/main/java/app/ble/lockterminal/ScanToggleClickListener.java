/*
 * Flips the list activity's scanning state from one button, reading its current scanning flag.
 */
package app.ble.lockterminal;

import android.view.View;

import in.co.norvivia.ilock_key.app_list.ListDevicesActivity;

// Scan Toggle Click Listener
public final class ScanToggleClickListener implements View.OnClickListener {
    public final ListDevicesActivity activity;

    public ScanToggleClickListener( ListDevicesActivity act ) {
        activity = act;
    }

    @Override
    public final void onClick(View v) {
        boolean state;
        // Starting a scan first empties the device list and refreshes the adapter, so old results
        // are not shown.
        if( !activity.scanning ) {
            activity.deviceAdapter.devices.clear();
            activity.deviceAdapter.notifyDataSetChanged();
            state = true;
        } else
            state = false;

        activity.setScanning( state );
    }
}
