/*
 * Opens the serial link to the fragment's chosen device: it looks the device up by address, marks
 * the connection pending, creates a new connector and wires the shared serial service to the
 * fragment before connecting. An IOException goes to the fragment's failure handler; no other
 * exception is caught here.
 */
package app.ilock.terminal;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import app.lock.ble.SerialConnector;

import java.io.IOException;

// Bluetooth connection runnable
public class BluetoothConnectRunnable implements Runnable {
    public final TerminalFragment terminal;

    public BluetoothConnectRunnable( TerminalFragment act ) {
        terminal = act;
    }

    @Override
    public void run( ) {
        try {
            BluetoothDevice bleDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice( terminal.deviceAddress );
            String          deviceName;
            if( bleDevice.getName() != null )
                deviceName = bleDevice.getName();
            else
                deviceName = bleDevice.getAddress();

            terminal.appendStatus( "connecting..." );

            terminal.connectionState = TerminalFragment.ConnectionState.Pending;
            terminal.bleLink = new SerialConnector();
            // Pass the reference of TerminalFragment object as a hanlder
            terminal.serialService.listener = terminal;
            terminal.serialService.connected = true;
            // The service's listener and connected flag are set before this call, so the service
            // is ready when connect receives it.
            terminal.bleLink.connect( terminal.requireContext(), terminal.serialService, bleDevice );
        } catch( IOException e ) {
            terminal.onConnectionFailed( e );
        }
    }
}
