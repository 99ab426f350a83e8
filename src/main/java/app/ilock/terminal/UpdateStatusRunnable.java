/*
 * When executed it disconnects the stored fragment, with no other side effect in this class.
 */
package app.ilock.terminal;

/**
 * Disconnects the terminal when run
 */
public class UpdateStatusRunnable implements Runnable{
    public final TerminalFragment owner;
    
    public UpdateStatusRunnable(TerminalFragment frg) {
        owner = frg;
    }
    
    @Override
    public void run( ) {
        owner.disconnect();
    }
}
