/*
 * Register errors get exactly the login error handling.
 */
package app.login;

import in.co.norvivia.ilock_key.base_app.BaseLoginActivity;

public class RegisterErrorListener extends LoginErrorListener {
    public RegisterErrorListener(BaseLoginActivity act) {
        super(act);
    }
}
