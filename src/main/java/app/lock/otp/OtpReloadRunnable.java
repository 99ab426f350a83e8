/*
 * Its one action when run is a disconnect call on the stored OTP fragment.
 */
package app.lock.otp;

/**
 * Disconnects the OTP terminal when run
 */
public class OtpReloadRunnable implements Runnable{
    public final OtpTerminalFragment owner;
    
    public OtpReloadRunnable(OtpTerminalFragment act) {
        owner = act;
    }
    
    @Override
    public void run( ) {
        owner.disconnect();
    }
}
