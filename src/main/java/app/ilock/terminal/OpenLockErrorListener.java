/*
 * Handles a failed unlock request: logs the error, picks a user message by error type, restores
 * the send button and closes the loading dialog before showing the message.
 */
package app.ilock.terminal;

import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

/**
 * REST Error Handler
 */
public class OpenLockErrorListener implements Response.ErrorListener {
    public final TerminalFragment terminal;

    public OpenLockErrorListener( TerminalFragment act ) {
        terminal = act;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.e( TerminalFragment.TAG, "volley Error: " + error.getMessage() );
        // toString is the fallback text for error types not matched below.
        String errMess = error.toString();
        if( error instanceof NetworkError ) {
            errMess = "Cannot connect to Internet...Please check your connection!";
        } else if( error instanceof ServerError ) {
            errMess = "The server could not be found. Please try again after some time!!";
        } else if( error instanceof AuthFailureError ) {
            // Auth failures get the same text as network failures.
            errMess = "Cannot connect to Internet...Please check your connection!";
        } else if( error instanceof TimeoutError ) {
            errMess = "Connection TimeOut! Please check your internet connection.";
        }

        // Re-enables the send button, if it exists, so another attempt can be made.
        if(terminal.sendOpenButton != null) {
            if( !terminal.sendOpenButton.isEnabled() )
                terminal.sendOpenButton.setEnabled( true );
        }
        // Closed on every error, whichever message was chosen.
        terminal.loadingDialog.dialog.dismiss();
        Toast.makeText( terminal.activity, errMess, Toast.LENGTH_LONG ).show();
    }
}
