/*
 * Posts the typed OTP together with a token under the command Verify_Otp; the reply goes to the
 * listener that was passed in.
 */
package app.login;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import in.co.norvivia.ilock_key.base_app.BaseLoginActivity;

import java.util.HashMap;
import java.util.Map;

//OTP verification request
public class VerifyOtpRequest extends StringRequest {
    public final String otp;
    public final String token;

    public VerifyOtpRequest(BaseLoginActivity activity, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener, String otp, String token) {
        super(method, url, listener, errorListener);
        this.otp = otp;
        this.token = token;
    }

    @Override
    public Map<String, String> getParams() {
        // The keys otp, token and cmd make up the whole body; Volley calls this when it encodes
        // the request.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("otp", otp);
        params.put("token", token);
        params.put("cmd", "Verify_Otp");
        return params;
    }
}
