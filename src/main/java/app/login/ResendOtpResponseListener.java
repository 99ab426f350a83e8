/*
 * Shows the server's message from a resend-OTP reply without checking its type, so success and
 * failure look the same to the user.
 */
package app.login;

import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;

import in.co.norvivia.ilock_key.base_app.BaseLoginActivity;

import org.json.JSONObject;

/**
 * OTP resend reply: the message says whether a new OTP was sent.
 */
public class ResendOtpResponseListener implements Response.Listener<String> {
    public final BaseLoginActivity activity;

    public ResendOtpResponseListener(BaseLoginActivity act) {
        activity = act;
    }

    @Override
    public void onResponse(String response) {
        Log.d(BaseLoginActivity.TAG, "req_Resend_OTP Response: " + response);
        // The dialog is closed before parsing, so it goes away even when the reply is not valid
        // JSON.
        activity.progressHelper.dialog.dismiss();
        try {
            JSONObject jObj = new JSONObject(response);
            Toast.makeText(activity, jObj.getString("message"), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            // JSON error
            e.printStackTrace();
            Toast.makeText(activity, "Json error: " + e.toString(), Toast.LENGTH_LONG).show();
        }
    }
}
