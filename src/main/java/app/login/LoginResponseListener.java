/*
 * Handles the body of a login or register reply. On type S it parses the nested data, keeps the
 * token on the activity, stores the account with the typed PIN and the form name, and switches the
 * screen to the OTP form. For every type the progress dialog is closed and the server's message
 * shown. A parse error or a missing key ends in a Json error toast instead.
 */
package app.login;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Response;

import in.co.norvivia.ilock_key.base_app.BaseLoginActivity;

import org.json.JSONObject;

/**
 * Login reply: type "S" carries the account in "data"; it is stored with the PIN the user typed,
 * the form used is remembered and the OTP form is shown. Any other type is a failure carrying
 * "message".
 */
public class LoginResponseListener implements Response.Listener<String> {
    public final BaseLoginActivity activity;
    public final String loginPin;
    /**
     * Either login or register; it also appears in the log line for the reply.
     */
    public final String buttonFrom;

    public LoginResponseListener(BaseLoginActivity act, String pin) {
        this(act, pin, "login");
    }

    /**
     * Package-private, so only subclasses in this package can choose a form name other than login.
     */
    LoginResponseListener(BaseLoginActivity act, String pin, String from) {
        activity = act;
        loginPin = pin;
        buttonFrom = from;
    }

    @Override
    public void onResponse(String response) {
        Log.d(BaseLoginActivity.TAG, "req_" + buttonFrom + " Response: " + response);
        try {
            JSONObject jObj = new JSONObject(response);
            String type = jObj.getString("type");
            if (type.equals("S")) {
                // data is read as text and parsed again, so it may arrive either as a JSON string
                // or as an object.
                JSONObject data = new JSONObject(jObj.getString("data"));
                activity.token = data.getString("token");
                // login comes from the top level of the reply and every other field from data;
                // imei is passed on as a JSON array.
                activity.databaseHelper.insertUserData(activity.token, data.getString("l_status"),
                        data.getString("auth"), data.getString("from"), data.getString("to"),
                        data.getString("name"), data.getJSONArray("imei"), jObj.getString("login"),
                        data.getString("mobile_no"), loginPin);
                activity.databaseHelper.insertButtonFrom(buttonFrom);
                activity.mobileText.setText(data.getString("mobile_no"));
                activity.loginLayout.setVisibility(View.GONE);
                activity.registerLayout.setVisibility(View.GONE);
                activity.otpLayout.setVisibility(View.VISIBLE);
            }
            activity.progressHelper.dialog.dismiss();
            Toast.makeText(activity, jObj.getString("message"), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            // JSON error
            e.printStackTrace();
            activity.progressHelper.dialog.dismiss();
            Toast.makeText(activity, "Json error: " + e.toString(), Toast.LENGTH_LONG).show();
        }
    }
}
