/*
 * A Volley string request that posts the login form; getParams builds the body fields and sets cmd
 * to Login_Now to name the action.
 */
package app.login;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import in.co.norvivia.ilock_key.base_app.BaseLoginActivity;

import java.util.HashMap;
import java.util.Map;

//Login request
public class LoginRequest extends StringRequest {
    public final String name;
    public final String mobile;
    public final String loginType;
    public final String latLng;
    public final String pin;

    public LoginRequest(BaseLoginActivity activity, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener,
                        String name, String mobile, String loginType, String latLng, String pin) {
        super(method, url, listener, errorListener);
        this.name = name;
        this.mobile = mobile;
        this.loginType = loginType;
        this.latLng = latLng;
        this.pin = pin;
    }

    @Override
    public Map<String, String> getParams() {
        // A new mutable map on each call, which RegisterRequest relies on when it adds and
        // replaces entries.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("name", name);
        params.put("mobile_no", mobile);
        params.put("login_type", loginType);
        // latLng is sent under the key location exactly as given, with no formatting here.
        params.put("location", latLng);
        params.put("pin", pin);
        params.put("cmd", "Login_Now");
        return params;
    }
}
