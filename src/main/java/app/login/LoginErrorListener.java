/*
 * Turns a failed login-screen request into a message for the user. Known Volley error types get
 * fixed texts, any other error shows its own toString, and the progress dialog is closed before
 * the toast.
 */
package app.login;

import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import in.co.norvivia.ilock_key.base_app.BaseLoginActivity;

/**
 * REST Error Handler of the login screen's requests
 */
public class LoginErrorListener implements Response.ErrorListener {
    public final BaseLoginActivity activity;

    public LoginErrorListener(BaseLoginActivity act) {
        activity = act;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.e(BaseLoginActivity.TAG, "volley Error: " + error.getMessage());
        String errMess = error.toString();
        // The checks run in order and the first match wins, so a subclass such as Volley's
        // NoConnectionError gets the NetworkError text.
        if (error instanceof NetworkError) {
            errMess = "Cannot connect to Internet...Please check your connection!";
        } else if (error instanceof ServerError) {
            errMess = "The server could not be found. Please try again after some time!!";
        } else if (error instanceof AuthFailureError) {
            errMess = "Cannot connect to Internet...Please check your connection!";
        } else if (error instanceof TimeoutError) {
            errMess = "Connection TimeOut! Please check your internet connection.";
        }
        // Closes the dialog shown while the request ran; this happens for every kind of error.
        activity.progressHelper.dialog.dismiss();
        Toast.makeText(activity, errMess, Toast.LENGTH_LONG).show();
    }
}
