/*
 * Reports a click on one list row to the list activity's item-click handler.
 */
package app.ble.lockterminal;

import android.view.View;

import in.co.norvivia.ilock_key.app_list.ListDevicesActivity;

// List Item Click Listener
public final class ListItemClickListener implements View.OnClickListener {
    public final ListDevicesActivity.DeviceAdapter owner; // отдельно сохраняем вью и позицию
    public final View                              view;
    public final int                               position;

    public ListItemClickListener( ListDevicesActivity.DeviceAdapter adapter, View v, int pos ) {
        owner    = adapter;
        view     = v;
        position = pos;
    }

    @Override
    public final void onClick(View v) {
        // Ignores the clicked view; passes the stored row view and position, a null parent, and
        // the position again as the item id.
        owner.activity.onItemClick( null, view, position, position );
    }
}
