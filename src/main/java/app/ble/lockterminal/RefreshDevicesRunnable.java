/*
 * Calls disconnect on the stored fragment each time it runs; it does nothing else and keeps no
 * state.
 */
package app.ble.lockterminal;

/**
 * Disconnects the terminal when run
 */
public class RefreshDevicesRunnable implements Runnable{
    public final LockTerminalFragment owner;
    
    public RefreshDevicesRunnable(LockTerminalFragment act) {
        owner = act;
    }
    
    @Override
    public void run( ) {
        owner.disconnect();
    }
}
