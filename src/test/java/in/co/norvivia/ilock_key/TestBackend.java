/*
 * Lazily starts one BackendServer per JVM and routes plain HTTP through it with the http.proxy
 * system properties. It also offers a polling wait that drives the main looper until a condition
 * holds.
 */
package in.co.norvivia.ilock_key;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.BooleanSupplier;

import standin.backend.BackendServer;

/** Starts the backend stand-in once per JVM and points the app's HTTP traffic at it. */
public class TestBackend {
    private static BackendServer server;

    /**
     * Synchronized so concurrent callers share one server; port 0 lets the system pick a free
     * port, read back through port().
     */
    public static synchronized BackendServer server() {
        if (server == null) {
            try {
                server = BackendServer.start(0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        // Set on every call, not only the first, so the properties hold again even if they changed
        // after the server started.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        return server;
    }

    public static void idleUntil(BooleanSupplier done) {
        // Polls every 20 ms or so for up to 15 seconds, idling the main looper before each check
        // so responses posted there are delivered.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
