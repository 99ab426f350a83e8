/*
 * Asks an activity at runtime for whichever permissions from getPermissions it does not hold yet.
 * The base list is empty, so requestMissing asks for nothing unless a subclass supplies
 * permissions.
 */
package app.client.common.core.login;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * The project's permission requester: getPermissions() lists the permissions a screen needs,
 * requestMissing(activity) asks for those not yet granted.
 */
public class PermissionRequester {

    public List<String> getPermissions() {
        return new ArrayList<>();
    }

    /**
     * Example: with coarse location granted and fine location not, only fine location is
     * requested, and the grant result reaches the activity under request code 999.
     */
    public void requestMissing(Activity activity) {
        List<String> missing = new ArrayList<>();
        for (String permission : getPermissions()) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), 999);
        }
    }
}
