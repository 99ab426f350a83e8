/*
 * Parcelable view of a Bluetooth device that exposes its bond state, name and address.
 */
package app.bluetooth.api;

import android.os.Parcelable;

public interface BluetoothDeviceInfo extends Parcelable {

    int getBondState();

    String getName();

    String getAddress();
}
