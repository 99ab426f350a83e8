/*
 * Turns a click on its view into a call of the list activity's onBackPressed, so the button acts
 * like the system back key.
 */
package app.ble.lockterminal;

import android.view.View;

import in.co.norvivia.ilock_key.app_list.ListDevicesActivity;

// Back Button Click Listener
public final class BackClickListener implements View.OnClickListener {
    public final ListDevicesActivity activity;

    public BackClickListener( ListDevicesActivity act ) {
        activity = act;
    }

    @Override
    public final void onClick(View v) {
        activity.onBackPressed();
    }
}
