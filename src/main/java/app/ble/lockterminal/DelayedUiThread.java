package app.ble.lockterminal;

/**
 * Waits two seconds, then connects on the UI thread
 */
public class DelayedUiThread extends Thread {
    public final LockTerminalFragment activity;

    public DelayedUiThread( LockTerminalFragment act ) {
        super();
        activity = act;
    }
  
   @Override
   public void run(){
       try {
           // The sleep runs on this background thread, so the UI is not blocked. An interrupt cuts
           // the wait short.
           Thread.sleep(2000);
       } catch (java.lang.InterruptedException ie) {
       }
       // connect() always runs on the UI thread, interrupted or not.
       activity.activity.runOnUiThread(new Runnable() {
           @Override
           public void run() {
               activity.connect();
           }
       });
   }
}
