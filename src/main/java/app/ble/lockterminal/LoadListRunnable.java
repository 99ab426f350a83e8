/*
 * Running it does one thing: it calls disconnect on the fragment given at construction.
 */
package app.ble.lockterminal;

/**
 * Disconnects the terminal when run
 */
public class LoadListRunnable implements Runnable{
    public final LockTerminalFragment owner;
    
    public LoadListRunnable(LockTerminalFragment act) {
        owner = act;
    }
    
    @Override
    public void run( ) {
        owner.disconnect();
    }
}
