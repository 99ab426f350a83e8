package app.lock.otp;

import android.os.Handler;

/**
 * Posts the bluetooth connection with a short delay
 */
final public class OtpConnectRunnable implements Runnable{
    public final OtpTerminalFragment owner;
    // Delayed connect
    public OtpConnectRunnable(OtpTerminalFragment frag) {
        owner = frag;
    }

    @Override
    final public void run(){
        try {
            // new Handler() needs a Looper on this thread; without one it throws into
            // onConnectionFailed.
            new Handler().postDelayed(new OtpBluetoothConnectRunnable( owner ), 500 );  // Delay for half a second
        }
        catch (Exception e) {
            owner.onConnectionFailed( e );
        }
    }
}
