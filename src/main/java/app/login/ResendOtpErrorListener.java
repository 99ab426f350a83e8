/*
 * Errors from resending the OTP get the login error handling unchanged.
 */
package app.login;

import in.co.norvivia.ilock_key.base_app.BaseLoginActivity;

public class ResendOtpErrorListener extends LoginErrorListener {
    public ResendOtpErrorListener(BaseLoginActivity act) {
        super(act);
    }
}
