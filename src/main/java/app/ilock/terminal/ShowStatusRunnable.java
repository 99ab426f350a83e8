/*
 * Calls disconnect on the fragment it holds when run; no status text is touched.
 */
package app.ilock.terminal;

/**
 * Disconnects the terminal when run
 */
public class ShowStatusRunnable implements Runnable{
    public final TerminalFragment owner;
    
    public ShowStatusRunnable(TerminalFragment frg) {
        owner = frg;
    }
    
    @Override
    public void run( ) {
        owner.disconnect();
    }
}
