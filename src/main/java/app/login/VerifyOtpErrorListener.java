/*
 * OTP verification errors get the login error handling unchanged.
 */
package app.login;

import in.co.norvivia.ilock_key.base_app.BaseLoginActivity;

public class VerifyOtpErrorListener extends LoginErrorListener {
    public VerifyOtpErrorListener(BaseLoginActivity act) {
        super(act);
    }
}
