/*
 * Sends the login form plus a client field, as a register command.
 */
package app.login;

import com.android.volley.Response;

import in.co.norvivia.ilock_key.base_app.BaseLoginActivity;

import java.util.Map;

//Register request: the login fields plus the client
public class RegisterRequest extends LoginRequest {
    public final String client;

    public RegisterRequest(BaseLoginActivity activity, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener,
                           String name, String mobile, String loginType, String latLng, String pin, String client) {
        super(activity, method, url, listener, errorListener, name, mobile, loginType, latLng, pin);
        this.client = client;
    }

    @Override
    public Map<String, String> getParams() {
        // The parent map already holds cmd Login_Now; putting cmd again replaces it, so the body
        // carries only Register.
        Map<String, String> params = super.getParams();
        params.put("client", client);
        params.put("cmd", "Register");
        return params;
    }
}
