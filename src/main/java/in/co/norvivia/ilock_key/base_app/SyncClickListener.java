/*
 * A click asks the host to fetch the profile again with its held token and the "sync" argument.
 * onExit is an empty static hook, so calling it does nothing but return.
 */
package in.co.norvivia.ilock_key.base_app;

import android.view.View;

/**
 * Sync button: fetches the profile again, announcing "Sync Successful".
 */
public class SyncClickListener implements View.OnClickListener {
    public final BaseMainActivity activity;

    public SyncClickListener(BaseMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.fetchProfile(activity.token, "sync");
    }

    /**
     * Called after finishAffinity() closed the screens. The process is left to Android.
     */
    public static void onExit() {
    }
}
