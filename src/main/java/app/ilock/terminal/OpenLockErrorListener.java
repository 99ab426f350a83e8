package app.ilock.terminal;

import android.util.Log;
import android.widget.Toast;

import c.a.b.o;
import c.a.b.q;
import c.a.b.r;
import c.a.b.s;

/**
 * REST Error Handler
 */
public class OpenLockErrorListener implements o.a_2 {
    public final TerminalFragment activity;

    public OpenLockErrorListener( TerminalFragment act ) {
        activity = act;
    }

    @Override
    public void a(s error) {
        Log.e( TerminalFragment.TAG, "volley Error: " + error.getMessage() );
        String errMess = error.toString();
        // Checked in this order; an error matching none keeps its toString() text.
        if( error instanceof c.a.b.j ) {
            errMess = "Cannot connect to Internet...Please check your connection!";
        } else if( error instanceof q ) {
            errMess = "The server could not be found. Please try again after some time!!";
        } else if( error instanceof c.a.b.a_2 ) {
            errMess = "Cannot connect to Internet...Please check your connection!";
        } else if( error instanceof r ) {
            errMess = "Connection TimeOut! Please check your internet connection.";
        }

        // Re-enables the open button for another attempt. The dialog is dismissed in every case.
        if(activity.sendOpenButton != null) {
            if( !activity.sendOpenButton.isEnabled() )
                activity.sendOpenButton.setEnabled( true );
        }
        activity.loadingDialog.dialog.dismiss();
        Toast.makeText( activity.activity, errMess, Toast.LENGTH_LONG ).show();
    }
}
