/*
 * Reads back the account stored at login when the OTP check succeeds, writes it again with status
 * A, opens the main screen and finishes the login activity. The message is shown whatever the
 * reply type; only parse errors and missing keys take the Json error path.
 */
package app.login;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;

import in.co.norvivia.ilock_key.base_app.BaseLoginActivity;
import in.co.norvivia.ilock_key.base_app.BaseMainActivity;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * OTP verification reply: on type "S" the stored account becomes active (status "A") and the main
 * screen opens. Any other type is a failure carrying "message".
 */
public class VerifyOtpResponseListener implements Response.Listener<String> {
    public final BaseLoginActivity activity;

    public VerifyOtpResponseListener(BaseLoginActivity act) {
        activity = act;
    }

    @Override
    public void onResponse(String response) {
        Log.d(BaseLoginActivity.TAG, "req_Verify_Otp Response: " + response);
        try {
            JSONObject jObj = new JSONObject(response);
            String type = jObj.getString("type");
            // Dismissed only after type has been read, so for a non-JSON reply the catch closes
            // the dialog instead.
            activity.progressHelper.dialog.dismiss();
            Toast.makeText(activity, jObj.getString("message"), Toast.LENGTH_LONG).show();
            if (type.equals("S")) {
                HashMap<String, String> user = activity.databaseHelper.getInsertUserData();
                // imei comes back as JSON text and is parsed into an array again; every other
                // field is copied unchanged.
                activity.databaseHelper.insertUserData(user.get("token"), "A", user.get("auth"),
                        user.get("from"), user.get("to"), user.get("name"), new JSONArray(user.get("imei")),
                        user.get("login"), user.get("mobile"), user.get("loginpin"));
                activity.startActivity(new Intent(activity, BaseMainActivity.class));
                // Finishing keeps the login screen off the back stack behind the main screen.
                activity.finish();
            }
        } catch (Exception e) {
            // JSON error
            e.printStackTrace();
            activity.progressHelper.dialog.dismiss();
            Toast.makeText(activity, "Json error: " + e.toString(), Toast.LENGTH_LONG).show();
        }
    }
}
