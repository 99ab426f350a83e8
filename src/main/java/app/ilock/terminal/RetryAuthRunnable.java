/*
 * Its sole effect, each time it runs, is to call disconnect on the target fragment.
 */
package app.ilock.terminal;

// Disconnects the terminal when run
public class RetryAuthRunnable implements Runnable {
    public final TerminalFragment target;

    public RetryAuthRunnable( TerminalFragment target ) {
        this.target = target;
    }

    @Override
    public void run( ) {
        target.disconnect();
    }
}
