/*
 * Callbacks a terminal implements for link setup, incoming bytes, and failure before or after
 * connecting.
 */
package app.lock.ble;

/**
 * Events of the lock's serial link, handed by SerialService to the attached terminal on the main
 * thread.
 */
public interface SerialListener {

    void onConnected();

    void onDataReceived(byte[] data);

    void onConnectionFailed(Exception e);

    void onConnectionLost(Exception e);
}
