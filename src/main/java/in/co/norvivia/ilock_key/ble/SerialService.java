/*
 * Passes serial-link events to whichever SerialListener is attached, always on the main thread.
 * Each event method wraps its call in a Runnable, and deliver posts that Runnable to the main
 * looper. When it runs there, the event is dropped if connected is false, run at once if a
 * listener is attached, and queued otherwise. attach sets the listener and replays the queue in
 * arrival order.
 */
package in.co.norvivia.ilock_key.ble;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;

import app.lock.ble.SerialListener;

/**
 * Bound and started service that holds the lock's serial link while the terminal screen comes
 * and goes. SerialConnector reports to it; each event is handed to the attached listener on the
 * main thread, and events that arrive while none is attached are kept until one attaches.
 */
public class SerialService extends Service implements SerialListener {

    public class LocalBinder extends Binder {
        public SerialService getService() {
            return SerialService.this;
        }
    }

    /**
     * Every bound client gets this binder, and getService returns this same instance, which is how
     * a screen reaches attach and detach.
     */
    public final IBinder binder = new LocalBinder();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds events that arrived with no listener attached, oldest first; disconnect empties it, so
     * events from an ended link are never replayed.
     */
    public final ArrayList<Runnable> queue = new ArrayList<>();
    public SerialListener listener;
    public boolean connected;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void attach(SerialListener listener) {
        this.listener = listener;
        // The null check is repeated on every round because a replayed event may detach the
        // listener, and whatever is left then waits for the next attach. Attaching null replays
        // nothing.
        while (!queue.isEmpty() && this.listener != null)
            queue.remove(0).run();
    }

    public void detach() {
        listener = null;
    }

    public void disconnect() {
        connected = false;
        queue.clear();
    }

    // events of the connector, from any thread

    @Override
    public void onConnected() {
        deliver(new Runnable() {
            @Override
            public void run() {
                listener.onConnected();
            }
        });
    }

    @Override
    public void onDataReceived(final byte[] data) {
        deliver(new Runnable() {
            @Override
            public void run() {
                // The Runnable keeps the array itself, not a copy, until it runs on the main
                // thread.
                listener.onDataReceived(data);
            }
        });
    }

    @Override
    public void onConnectionFailed(final Exception e) {
        deliver(new Runnable() {
            @Override
            public void run() {
                listener.onConnectionFailed(e);
            }
        });
    }

    @Override
    public void onConnectionLost(final Exception e) {
        deliver(new Runnable() {
            @Override
            public void run() {
                listener.onConnectionLost(e);
            }
        });
    }

    public void deliver(final Runnable event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // This is checked when the event runs, not when it was posted, so events already
                // posted before disconnect are dropped too.
                if (!connected)
                    return;
                if (listener != null)
                    event.run();
                else
                    queue.add(event);
            }
        });
    }
}
