/*
 * Connects to a BLE device and runs the GATT setup in a fixed order: connect, discover services,
 * find the serial characteristic, enable its notifications, then write the descriptor that
 * switches them on at the device. Only when that descriptor write succeeds is the link marked
 * connected and the SerialService told, so write fails until then. Notifications are passed on as
 * received bytes. Every error goes through fail, which tears the link down and reports a failed or
 * a lost connection depending on how far setup had got.
 */
package app.lock.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.io.IOException;
import java.util.UUID;

import in.co.norvivia.ilock_key.ble.SerialService;

/**
 * The lock's serial link over BLE GATT: one service with one characteristic that is written to
 * send and notifies to receive. Events go to the SerialService, which hands them to the terminal.
 * A GATT failure is reported with an IOException whose message is the GATT status number.
 */
public class SerialConnector extends BluetoothGattCallback {
    public static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Receiver of link events; it is cleared on disconnect, and any callback that arrives after
     * that is ignored.
     */
    public SerialService service;
    public BluetoothGatt gatt;
    public BluetoothGattCharacteristic characteristic;
    /**
     * Set only after notifications are enabled; write checks it, and fail uses it to choose
     * between failed and lost.
     */
    public boolean connected = false;

    public SerialConnector() {
    }

    public void connect(Context context, SerialService service, BluetoothDevice device) throws IOException {
        this.service = service;
        // With autoConnect false this makes a single direct attempt, and its outcome arrives later
        // in onConnectionStateChange.
        gatt = device.connectGatt(context, false, this);
        if (gatt == null)
            throw new IOException("connectGatt failed");
    }

    public void write(byte[] data) throws IOException {
        if (!connected)
            throw new IOException("not connected");
        // The value is set on the shared characteristic object before the write; a false return
        // from writeCharacteristic means the write was not started.
        characteristic.setValue(data);
        if (!gatt.writeCharacteristic(characteristic))
            throw new IOException("write failed");
    }

    public void disconnect() {
        // The fields are cleared before the GATT is closed, so a callback that still comes in
        // finds no service and no connection and does nothing.
        service = null;
        connected = false;
        characteristic = null;
        BluetoothGatt closing = gatt;
        gatt = null;
        if (closing != null) {
            closing.disconnect();
            closing.close();
        }
    }

    // a failure before the link is ready fails the connection, one after it loses it
    public void fail(Exception e) {
        // Service and state are read before disconnect clears them; a second failure after the
        // first finds no target and is dropped.
        SerialService target = service;
        boolean wasConnected = connected;
        disconnect();
        if (target == null)
            return;
        if (wasConnected)
            target.onConnectionLost(e);
        else
            target.onConnectionFailed(e);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // A non-success status is a failure whatever the new state, and its number becomes the
        // message: status 19 gives "19".
        if (status != BluetoothGatt.GATT_SUCCESS) {
            fail(new IOException(String.valueOf(status)));
        } else if (newState == BluetoothProfile.STATE_CONNECTED) {
            if (!gatt.discoverServices())
                fail(new IOException("discoverServices failed"));
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            fail(new IOException("disconnected"));
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            fail(new IOException(String.valueOf(status)));
            return;
        }
        // A missing service and a missing characteristic both end in the same failure.
        BluetoothGattService gattService = gatt.getService(SERVICE_UUID);
        characteristic = gattService == null ? null : gattService.getCharacteristic(CHARACTERISTIC_UUID);
        if (characteristic == null) {
            fail(new IOException("serial characteristic not found"));
            return;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
        // Notifications are first enabled on the local side; the descriptor must exist so the
        // device can be told as well.
        if (!gatt.setCharacteristicNotification(characteristic, true) || descriptor == null) {
            fail(new IOException("notifications not supported"));
            return;
        }
        // The link is not ready until the device acknowledges this write in onDescriptorWrite.
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!gatt.writeDescriptor(descriptor))
            fail(new IOException("descriptor write failed"));
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            fail(new IOException(String.valueOf(status)));
            return;
        }
        // This is the only place the link becomes connected, and from here on write is allowed.
        connected = true;
        if (service != null)
            service.onConnected();
    }

    // before Android 13
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (service != null)
            service.onDataReceived(characteristic.getValue());
    }

    /**
     * This form hands over the value directly instead of reading it back from the characteristic.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        if (service != null)
            service.onDataReceived(value);
    }
}
