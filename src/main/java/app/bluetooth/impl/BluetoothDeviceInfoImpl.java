/*
 * Wraps an Android BluetoothDevice and forwards every BluetoothDeviceInfo call, including equals,
 * hashCode and parceling, straight to it, so two wrappers are equal exactly when their devices
 * are.
 */
package app.bluetooth.impl;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;

import app.bluetooth.api.BluetoothDeviceInfo;

public class BluetoothDeviceInfoImpl implements BluetoothDeviceInfo{
    /**
     * Public and reassignable; while it is null, every delegating method here throws
     * NullPointerException.
     */
    public BluetoothDevice device;
    public BluetoothDeviceInfoImpl(BluetoothDevice device){
        this.device=device;
    }
    @Override
    public int getBondState() {
        return device.getBondState();
    }

    @Override
    public int describeContents() {
        return device.describeContents();
    }

    @Override
    public boolean equals(Object obj) {
        // Any other type, including a bare BluetoothDevice, is unequal even if it is the same
        // device.
        if(obj instanceof BluetoothDeviceInfoImpl){
            return device.equals(((BluetoothDeviceInfoImpl)obj).device);
        }else {
            return false;
        }
    }

    @Override
    public String getName() {
        return device.getName();
    }

    @Override
    public int hashCode() {
        return device.hashCode();
    }

    @Override
    public String getAddress() {
        return device.getAddress();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        device.writeToParcel(dest,flags);
    }


}
