/*
 * Handles the register reply like a login reply, but records register as the form used.
 */
package app.login;

import in.co.norvivia.ilock_key.base_app.BaseLoginActivity;

/**
 * Register reply: handled as the login reply, remembering the register form.
 */
public class RegisterResponseListener extends LoginResponseListener {
    public RegisterResponseListener(BaseLoginActivity act, String pin) {
        super(act, pin, "register");
    }
}
