/*
 * Finishes the activity of the most recently created timer after five minutes without a call to
 * onActivity. Each call cancels the pending task and schedules a new one, so the deadline always
 * falls five minutes after the latest call.
 */
package app.lock.key.scan.qrcode.decoding;

import android.app.Activity;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Closes the scanner after five minutes without activity.
 */
public final class InactivityTimer {
    private static final int INACTIVITY_DELAY_SECONDS = 5 * 60;

    // The timer of the scanner created last, the one onActivity restarts.
    private static InactivityTimer current;

    public final Activity activity;
    /**
     * A daemon thread, so a pending task does not keep the JVM alive.
     */
    public final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        return thread;
    });
    public ScheduledFuture<?> inactivityFuture;

    public InactivityTimer(Activity activity) {
        this.activity = activity;
        current = this;
        onActivity();
    }

    public static void onActivity() {
        InactivityTimer timer = current;
        if (timer.inactivityFuture != null) {
            timer.inactivityFuture.cancel(true);
        }
        // finish is moved onto the UI thread because the task itself runs on the executor's
        // thread.
        timer.inactivityFuture = timer.executor.schedule(() -> timer.activity.runOnUiThread(timer.activity::finish),
                INACTIVITY_DELAY_SECONDS, TimeUnit.SECONDS);
    }
}
