/*
 * Handles the server's answer to the unlock request. A success reply carries a password that is
 * sent to the lock as an open command; an empty password shows a disabled message and disconnects
 * two seconds later. Any other reply type shows the failure and schedules dialog dismissal plus
 * disconnect, and parse errors re-enable the send button and report the exception.
 */
package app.ilock.terminal;

import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;

import org.json.JSONObject;

/**
 * REST request response listener
 *
 */
public class OpenLockResponseListener implements Response.Listener {
    public final TerminalFragment terminal;

    public OpenLockResponseListener( TerminalFragment act ) {
        terminal = act;
    }

    @Override
    public void onResponse(Object response) {
        // Cast back to the string body the string request delivers.
        String strResponse = (String) response;
        Log.d( TerminalFragment.TAG, "req_Open_Lock Response received" );

        try {
            // Parsing json
            JSONObject jObj = new JSONObject( strResponse );
            String     msg = jObj.getString( "type" );
            if( msg.equals( "S" ) ) {
                String data = jObj.getString( "data" );
                JSONObject dobj = new JSONObject(data);
                String remote = dobj.getString("password");
                // getString turns a JSON null into the text "null", so both it and an empty string
                // mean no password.
                if(remote.equals("") || remote.equals("null")){
                    if( terminal.statusText != null )
                        terminal.statusText.setText("Master account disabled the remote password authentication");
                    if( terminal.connectedText != null )
                        terminal.connectedText.setText("Master account disabled the remote password authentication");
                    if( terminal.sendOpenButton != null )
                        terminal.sendOpenButton.setEnabled(false);
                    terminal.loadingDialog.getInfoText().setText("Master account disabled the remote password authentication");
                    terminal.loadingDialog.dialog.dismiss();
                    // The dialog is already closed; the disconnect follows two seconds later on
                    // this thread's looper.
                    new Handler().postDelayed( new ForwardRetryRunnable( this ), 2000);

                }
                else {
                    // For password 1234 this builds ILOPEN*527#OL,1234#.
                    String cmd = "ILOPEN*527#OL,"+remote+"#";
                    TerminalFragment.sendCommand( terminal, cmd );  // Send Open command
                    terminal.loadingDialog.getInfoText().setText( "Authorization Success..." );
                    terminal.loadingDialog.dialog.dismiss();
                    terminal.sendOpenButton.setEnabled( false );
                }
            }
            else {
                // Authorization failed
                new Handler().postDelayed( new DismissAndRetryRunnable( this ), 2000 );
                // This text shows while the posted runnable waits two seconds before dismissing
                // the dialog and disconnecting.
                terminal.loadingDialog.getInfoText().setText( "Authorization Failed..." );
                terminal.sendOpenButton.setEnabled( false );

                // A missing message field throws into the catch below, after the delayed dismiss
                // was already posted.
                String errorMsg = jObj.getString( "message" );
                Toast.makeText( terminal.activity, errorMsg, Toast.LENGTH_LONG ).show();
            }
        } catch( Exception e ) {
            // Any failure here re-enables the send button so another attempt can be made.
            if( terminal.sendOpenButton != null) {
                if( !terminal.sendOpenButton.isEnabled() )
                    terminal.sendOpenButton.setEnabled( true );
            }
            // JSON error
            e.printStackTrace();
            terminal.loadingDialog.dialog.dismiss();
            Toast.makeText( terminal.activity, "Json error: " + e.toString(), Toast.LENGTH_LONG ).show();
        }
    }
}
