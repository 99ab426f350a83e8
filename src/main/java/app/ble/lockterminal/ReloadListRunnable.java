/*
 * When run, it disconnects the fragment passed to its constructor; no other work or state is
 * involved.
 */
package app.ble.lockterminal;

/**
 * Disconnects the terminal when run
 */
public class ReloadListRunnable implements Runnable{
    public final LockTerminalFragment owner;
    
    public ReloadListRunnable(LockTerminalFragment act) {
        owner = act;
    }
    
    @Override
    public void run( ) {
        owner.disconnect();
    }
}
