package app.lock.otp;

import android.os.CountDownTimer;

/**
 * Timer class that keeps showing the toast and cancels it when finished
 */
public class OtpCountdownTimer extends CountDownTimer {
    public final OtpTerminalFragment owner;  // Toast owner

    public OtpCountdownTimer( OtpTerminalFragment frg, long durationMillis, long intervalMillis ) {
        super(durationMillis, intervalMillis);
        owner = frg;
    }

    /**
     * The first tick fires at start. Re-showing on each tick keeps the toast up for the whole
     * duration.
     */
    @Override public void onTick(long ms) {owner.toast.show();}

    /**
     * Hides the toast when the countdown ends.
     */
    @Override public void onFinish() {owner.toast.cancel();}
}
