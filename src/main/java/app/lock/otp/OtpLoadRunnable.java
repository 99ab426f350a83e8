package app.lock.otp;

/**
 * Disconnects the OTP terminal when run
 */
public class OtpLoadRunnable implements Runnable{
    public final OtpTerminalFragment owner;
    
    public OtpLoadRunnable(OtpTerminalFragment act) {
        owner = act;
    }
    
    /**
     * Only disconnects; nothing is loaded here.
     */
    @Override
    public void run( ) {
        owner.disconnect();
    }
}
