/*
 * Its only action is a disconnect of the fragment it holds, made whenever the runnable is run.
 */
package app.ble.lockterminal;

/**
 * Disconnects the terminal when run
 */
public class RefreshListRunnable implements Runnable{
    public final LockTerminalFragment owner;
    
    public RefreshListRunnable(LockTerminalFragment act) {
        owner = act;
    }
    
    @Override
    public void run( ) {
        owner.disconnect();
    }
}
