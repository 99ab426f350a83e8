/*
 * Posts a token with the command Resend_OTP; these two fields are the whole body.
 */
package app.login;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import in.co.norvivia.ilock_key.base_app.BaseLoginActivity;

import java.util.HashMap;
import java.util.Map;

//OTP resend request
public class ResendOtpRequest extends StringRequest {
    public final String token;

    public ResendOtpRequest(BaseLoginActivity activity, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener, String token) {
        super(method, url, listener, errorListener);
        // Kept for getParams, which Volley calls when it encodes the request body.
        this.token = token;
    }

    @Override
    public Map<String, String> getParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", token);
        params.put("cmd", "Resend_OTP");
        return params;
    }
}
