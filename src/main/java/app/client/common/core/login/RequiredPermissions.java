/*
 * Supplies coarse and fine location to PermissionRequester, so requestMissing asks for whichever
 * of the two is still missing.
 */
package app.client.common.core.login;

import android.Manifest;
import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The permissions the login screen needs: the location sent with login and register.
 */
public class RequiredPermissions extends PermissionRequester {
    public final Activity activity;

    public RequiredPermissions(Activity activity) {
        this.activity = activity;
    }

    /**
     * Builds a new list on each call, so callers may change it freely.
     */
    @Override
    public List<String> getPermissions() {
        List<String> permissionsList = new ArrayList<>();
        permissionsList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        permissionsList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        return permissionsList;
    }
}
