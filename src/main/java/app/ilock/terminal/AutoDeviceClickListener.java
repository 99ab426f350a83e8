/*
 * Sends a click on one row of the auto device list to that list activity's item-click handler.
 */
package app.ilock.terminal;

import android.view.View;

import in.co.norvivia.ilock_key.app_auto.AutoDevicesListActivity;

// Auto Devices List Item Click Listener
public final class AutoDeviceClickListener implements View.OnClickListener {
    public final AutoDevicesListActivity.DeviceListAdapter owner; // отдельно сохраняем вью и позицию
    public final View                                  view;
    public final int                                   position;

    public AutoDeviceClickListener( AutoDevicesListActivity.DeviceListAdapter adapter, View v, int pos ) {
        owner    = adapter;
        view     = v;
        position = pos;
    }

    @Override
    public final void onClick(View v) {
        // The stored row view and position are used rather than v; the parent is null and the
        // position doubles as the id.
        owner.activity.onItemClick( null, view, position, position );
    }
}
