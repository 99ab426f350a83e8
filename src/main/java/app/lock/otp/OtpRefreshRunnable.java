/*
 * Running it only disconnects the OTP fragment it holds, with no other work or state.
 */
package app.lock.otp;

/**
 * Disconnects the OTP terminal when run
 */
public class OtpRefreshRunnable implements Runnable{
    public final OtpTerminalFragment owner;
    
    public OtpRefreshRunnable(OtpTerminalFragment act) {
        owner = act;
    }
    
    @Override
    public void run( ) {
        owner.disconnect();
    }
}
