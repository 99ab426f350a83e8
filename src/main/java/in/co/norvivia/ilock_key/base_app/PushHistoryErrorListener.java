/*
 * Volley error callback that only logs the failure message under the main activity's tag. It keeps
 * no per-request data, so the one shared INSTANCE serves every upload.
 */
package in.co.norvivia.ilock_key.base_app;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Error listener of the usage upload: the records stay stored for the next upload.
 */
public class PushHistoryErrorListener implements Response.ErrorListener {
    public static final PushHistoryErrorListener INSTANCE = new PushHistoryErrorListener();

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.e(BaseMainActivity.TAG, "push_history volley Error: " + error.getMessage());
    }
}
