/*
 * Schedules the Bluetooth connect half a second later on the current thread's looper.
 */
package app.ilock.terminal;

import android.os.Handler;

// Runnable for connect delay
public final class DelayedConnectRunnable implements Runnable {
    public final TerminalFragment terminal;

    public DelayedConnectRunnable( TerminalFragment frag ) {
        terminal = frag;
    }

    @Override
    public final void run() {
        try {
            // A Handler built on a thread with no looper throws; that lands in onConnectionFailed.
            new Handler().postDelayed( new BluetoothConnectRunnable( terminal ), 500 );
        } catch( Exception e ) {
            terminal.onConnectionFailed( e );
        }
    }
}
