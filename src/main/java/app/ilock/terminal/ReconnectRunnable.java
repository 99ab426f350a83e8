/*
 * Running it calls disconnect on the target fragment and does nothing more.
 */
package app.ilock.terminal;

// Disconnects the terminal when run
public class ReconnectRunnable implements Runnable {
    public final TerminalFragment target;

    public ReconnectRunnable( TerminalFragment target ) {
        this.target = target;
    }

    @Override
    public void run( ) {
        target.disconnect();
    }
}
