/*
 * Starts the serial connection for the OTP fragment's device: it finds the device by address,
 * shows a connecting status, marks the state pending, then installs a new connector and connects
 * it through the fragment's service. An IOException is passed to the fragment's failure handler.
 */
package app.lock.otp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import app.lock.ble.SerialConnector;

import in.co.norvivia.ilock_key.ble.SerialService;

import java.io.IOException;

// For bluetooth connectivity
public class OtpBluetoothConnectRunnable implements Runnable {
    public final OtpTerminalFragment fragment;

    public OtpBluetoothConnectRunnable( OtpTerminalFragment act ) {
        fragment = act;
    }

    @Override
    public void run( ) {
        try {
            BluetoothDevice bleDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice( fragment.deviceAddress );
            String deviceName;
            if( bleDevice.getName() != null )
                deviceName = bleDevice.getName();
            else
                deviceName = bleDevice.getAddress();

            fragment.appendStatus( "connecting..." );

            fragment.connectionState = OtpTerminalFragment.Connected.Pending;
            fragment.bleWriter = new SerialConnector();
            // Pass the reference of OtpTerminalFragment object as a hanlder
            SerialService service = fragment.service;
            // Listener and connected flag go on the service before connect, so it is set up when
            // handed over; the activity serves as the context.
            service.listener = fragment;
            service.connected = true;
            fragment.bleWriter.connect( fragment.activity, service, bleDevice );
        } catch( IOException e ) {
            fragment.onConnectionFailed( e );
        }
    }
}
