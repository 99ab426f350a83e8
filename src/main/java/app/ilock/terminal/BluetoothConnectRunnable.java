package app.ilock.terminal;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import app.lock.ble.SerialConnector;

import java.io.IOException;

// Bluetooth connection runnable
public class BluetoothConnectRunnable implements Runnable {
    public final TerminalFragment activity;

    public BluetoothConnectRunnable( TerminalFragment act ) {
        activity = act;
    }

    @Override
    public void run( ) {
        try {
            // deviceAddress must be a valid Bluetooth address; otherwise getRemoteDevice throws
            // IllegalArgumentException.
            BluetoothDevice bleDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice( activity.deviceAddress );
            String          deviceName;
            if( bleDevice.getName() != null )
                deviceName = bleDevice.getName();
            else
                deviceName = bleDevice.getAddress();

            activity.appendStatus( "connecting..." );

            // State and listener are set before connect() is called, so the service already
            // reports to this fragment while connecting.
            activity.connectionState = TerminalFragment.ConnectionState.Pending;
            activity.bleLink = new SerialConnector();
            // Pass the reference of TerminalFragment object as a hanlder
            activity.serialService.listener = activity;
            activity.serialService.connected = true;
            activity.bleLink.connect( activity.requireContext(), activity.serialService, bleDevice );
        } catch( IOException e ) {
            // A connect IOException is reported the same way as a failed delayed post.
            activity.onConnectionFailed( e );
        }
    }
}
