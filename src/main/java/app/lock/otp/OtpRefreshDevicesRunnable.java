/*
 * Calls disconnect on the OTP fragment given at construction each time it runs; nothing else
 * happens.
 */
package app.lock.otp;

/**
 * Disconnects the OTP terminal when run
 */
public class OtpRefreshDevicesRunnable implements Runnable{
    public final OtpTerminalFragment owner;
    
    public OtpRefreshDevicesRunnable(OtpTerminalFragment act) {
        owner = act;
    }
    
    @Override
    public void run( ) {
        owner.disconnect();
    }
}
