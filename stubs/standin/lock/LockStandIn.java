// Stands in for the BLE door lock: a device named like IL880123_1A2B (lock id, then its serial)
// that advertises to LE scans, accepts a GATT connection over Robolectric's Bluetooth shadows and
// speaks the lock's serial protocol on one characteristic: frames 7E 7F ... 7A 7B around
// AES/ECB blocks of zero-padded text, the "~...!" verification answered with its status number
// and "ILOPEN*527#OL,<password>#" answered with *527#OL;OpenLock;OK / Inv / Alr.
package standin.lock;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class LockStandIn {
    // the lock's serial service, its characteristic and the characteristic's notification switch
    static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    static final UUID CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final byte[] HEAD = {0x7E, 0x7F}, TAIL = {0x7A, 0x7B};

    final String name, lockId, password;
    final long serial;
    final BluetoothDevice device;
    final Handler radio = new Handler(Looper.getMainLooper());
    byte[] key;
    boolean open = false;
    int battery = 85;
    int failNext = 0;

    // the current connection
    BluetoothGatt gatt;
    BluetoothGattCallback app;
    BluetoothGattCharacteristic characteristic;
    boolean notifying, verified;

    public LockStandIn(String name, String address, String password) {
        this.name = name;
        this.password = password;
        String[] parts = name.substring(2).split("[-_]");
        lockId = parts[0];
        serial = Long.parseLong(parts[1], 16);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    public void setKey(byte[] aesKey) {
        key = aesKey;
    }

    public void advertise(int rssi) {
        // advertising data: flags, then the complete local name
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[] {2, 0x01, 0x06}, 0, 3);
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        record.write(nameBytes.length + 1);
        record.write(0x09);
        record.write(nameBytes, 0, nameBytes.length);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks()))
            callback.onLeScan(device, rssi, record.toByteArray());
    }

    public boolean isOpen() {
        return open;
    }

    public void failNextConnection(int gattStatus) {
        failNext = gattStatus;
    }

    // a new GATT client: offer the serial service, answer the connection after a radio delay
    void accept(final BluetoothGatt newGatt) {
        final ShadowBluetoothGatt shadow = shadowOf(newGatt);
        final BluetoothGattCallback client = shadow.getGattCallback();
        final int status = failNext;
        failNext = 0;
        if (status != 0) {
            radio.post(() -> client.onConnectionStateChange(newGatt, status, BluetoothProfile.STATE_DISCONNECTED));
            return;
        }
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic serialChar = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        serialChar.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(serialChar);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(serialChar);
        gatt = newGatt;
        app = client;
        characteristic = serialChar;
        notifying = false;
        verified = false;
        // sees what the client writes on its way to the client's own callback
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int s, int newState) {
                client.onConnectionStateChange(g, s, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int s) {
                client.onServicesDiscovered(g, s);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int s) {
                if (g == gatt && d.getUuid().equals(CLIENT_CONFIG))
                    notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                client.onDescriptorWrite(g, d, s);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int s) {
                client.onCharacteristicWrite(g, c, s);
                if (g == gatt && c.getUuid().equals(CHARACTERISTIC))
                    receive(shadowOf(g).getLatestWrittenBytes());
            }
        });
        radio.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    void receive(byte[] frame) {
        String text = decrypt(frame);
        if (text == null)
            return;
        if (text.startsWith("~") && text.endsWith("!")) {
            // "~" + (serial + lock id) + (serial + mobile) + "!"
            verified = text.startsWith("~" + (serial + Long.parseLong(lockId)));
            if (verified)
                send("~" + (serial + Long.parseLong((open ? "1" : "2") + String.format("%03d", battery) + lockId)) + "!");
            else
                send("K,1");
        } else if (text.startsWith("ILOPEN*527#OL,") && text.endsWith("#")) {
            String given = text.substring("ILOPEN*527#OL,".length(), text.length() - 1);
            if (!verified) {
                send("K,1");
            } else if (open) {
                send("*527#OL;OpenLock;Alr");
            } else if (given.equals(password)) {
                open = true;
                send("*527#OL;OpenLock;OK");
            } else {
                send("*527#OL;OpenLock;Inv");
            }
        }
    }

    // the plain text of a frame, or null for anything that is no frame under the lock's key
    String decrypt(byte[] frame) {
        if (key == null || frame == null || frame.length < 4 + 16 || (frame.length - 4) % 16 != 0
                || frame[0] != HEAD[0] || frame[1] != HEAD[1]
                || frame[frame.length - 2] != TAIL[0] || frame[frame.length - 1] != TAIL[1])
            return null;
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            byte[] plain = cipher.doFinal(Arrays.copyOfRange(frame, 2, frame.length - 2));
            int end = plain.length;
            while (end > 0 && plain[end - 1] == 0)
                end--;
            return new String(plain, 0, end, StandardCharsets.ISO_8859_1);
        } catch (Exception e) {
            return null;
        }
    }

    void send(String text) {
        final BluetoothGatt to = gatt;
        if (!notifying)
            return;
        try {
            byte[] plain = text.getBytes(StandardCharsets.ISO_8859_1);
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            byte[] enc = cipher.doFinal(Arrays.copyOf(plain, (plain.length + 15) / 16 * 16));
            final byte[] frame = new byte[enc.length + 4];
            System.arraycopy(HEAD, 0, frame, 0, 2);
            System.arraycopy(enc, 0, frame, 2, enc.length);
            System.arraycopy(TAIL, 0, frame, frame.length - 2, 2);
            radio.post(() -> {
                if (to != gatt || !shadowOf(to).isConnected())
                    return;
                characteristic.setValue(frame);
                app.onCharacteristicChanged(to, characteristic, frame);
            });
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
