/*
 * Opens ListDevicesActivity from the host on click and tags the intent with the LIST origin under
 * "ActivityFrom". The tests hand the same key and value to ListBleActivity, which records it as
 * the open's auth.
 */
package in.co.norvivia.ilock_key.base_app;

import android.content.Intent;
import android.view.View;

import in.co.norvivia.ilock_key.app_list.ListDevicesActivity;

/**
 * List button: opens the list of nearby locks.
 */
public class OpenDevicesClickListener implements View.OnClickListener {
    public final BaseMainActivity activity;

    public OpenDevicesClickListener(BaseMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(activity, ListDevicesActivity.class);
        intent.putExtra("ActivityFrom", "LIST");
        activity.startActivity(intent);
    }
}
