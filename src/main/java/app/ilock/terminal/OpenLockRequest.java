/*
 * Builds the unlock request as a Volley string request whose parameters carry the lock id, the
 * token and a fixed command name.
 */
package app.ilock.terminal;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

//Unlock request
public class OpenLockRequest extends StringRequest {
    public final String lockId;
    public final String token;

    public OpenLockRequest( TerminalFragment terminal, int method, String url, Response.Listener listener, Response.ErrorListener errorListener, String id, String t) {
        super(method, url, listener, errorListener);
        lockId = id;
        token  = t;
    }

    /**
     * Volley form-encodes this map into the body for methods such as POST; each call builds a new
     * map.
     */
    @Override
    public Map<String, String> getParams() {
        HashMap< String,String> params = new HashMap< String,String>();
        params.put( "lock_id", lockId );
        params.put( "token", token );
        params.put( "cmd", "Open_Lock" );
        return params;
    }
}
