/*
 * Waits two seconds on its own thread, then posts the fragment's connect call to the UI thread
 * through the fragment's activity.
 */
package app.ble.lockterminal;

/**
 * Waits two seconds, then connects on the UI thread
 */
public class DelayedUiThread extends Thread {
    public final LockTerminalFragment fragment;

    public DelayedUiThread( LockTerminalFragment act ) {
        super();
        fragment = act;
    }
  
   @Override
   public void run(){
       // An interrupt only cuts the wait short; connect is still posted afterwards.
       try {
           Thread.sleep(2000);
       } catch (java.lang.InterruptedException ie) {
       }
       fragment.activity.runOnUiThread(new Runnable() {
           @Override
           public void run() {
               fragment.connect();
           }
       });
   }
}
