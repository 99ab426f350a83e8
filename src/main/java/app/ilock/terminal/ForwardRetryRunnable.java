package app.ilock.terminal;

// Disconnects the terminal of the response listener
public class ForwardRetryRunnable implements Runnable {
    public final OpenLockResponseListener holder;

    public ForwardRetryRunnable( OpenLockResponseListener h ) {
        holder = h;
    }

    /**
     * Reaches the fragment through the listener and only disconnects; no retry here.
     */
    @Override
    public void run( ) {
        holder.terminal.disconnect();
    }
}
