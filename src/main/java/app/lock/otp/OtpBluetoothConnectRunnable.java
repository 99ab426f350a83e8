package app.lock.otp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import app.lock.ble.SerialConnector;

import in.co.norvivia.ilock_key.ble.SerialService;

import java.io.IOException;

// For bluetooth connectivity
public class OtpBluetoothConnectRunnable implements Runnable {
    public final OtpTerminalFragment activity;

    public OtpBluetoothConnectRunnable( OtpTerminalFragment act ) {
        activity = act;
    }

    @Override
    public void run( ) {
        try {
            // deviceAddress must be a valid Bluetooth address; otherwise getRemoteDevice throws
            // IllegalArgumentException.
            BluetoothDevice bleDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice( activity.deviceAddress );
            String deviceName;
            if( bleDevice.getName() != null )
                deviceName = bleDevice.getName();
            else
                deviceName = bleDevice.getAddress();

            activity.appendStatus( "connecting..." );

            // State and listener are set before connect() is called, so the service reports to
            // this fragment from the start.
            activity.connected_control = OtpTerminalFragment.Connected.Pending;
            activity.bleWriter = new SerialConnector();
            // Pass the reference of OtpTerminalFragment object as a hanlder
            SerialService service = activity.service;
            service.listener = activity;
            service.connected = true;
            // Passes the fragment's activity as the first argument.
            activity.bleWriter.connect( activity.activity, service, bleDevice );
        } catch( IOException e ) {
            // A connect IOException is reported the same way as a failed delayed post.
            activity.onConnectionFailed( e );
        }
    }
}
