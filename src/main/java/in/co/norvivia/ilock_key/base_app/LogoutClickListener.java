/*
 * On click, deletes the stored user row for the activity's current token, opens BaseLoginActivity
 * and then finishes the host. The finish means Back cannot return to the signed-in screen.
 */
package in.co.norvivia.ilock_key.base_app;

import android.content.Intent;
import android.view.View;

import app.db.DatabaseHelper;

/**
 * Logout button: forgets the stored account and returns to the login screen.
 */
public class LogoutClickListener implements View.OnClickListener {
    public final BaseMainActivity activity;

    public LogoutClickListener(BaseMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        new DatabaseHelper(activity).deleteUserData(activity.token);
        activity.startActivity(new Intent(activity, BaseLoginActivity.class));
        activity.finish();
    }
}
