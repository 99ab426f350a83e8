package app.ilock.terminal;

// Dismisses the loading dialog and disconnects the terminal
public class DismissAndRetryRunnable implements Runnable {
    public final OpenLockResponseListener holder;

    public DismissAndRetryRunnable( OpenLockResponseListener h ) {
        holder = h;
    }

    /**
     * Dismisses the loading dialog, then disconnects; no retry is started here.
     */
    @Override
    public void run( ) {
        holder.terminal.loadingDialog.dialog.dismiss();
        holder.terminal.disconnect();
    }
}
