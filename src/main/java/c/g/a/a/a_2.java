package c.g.a.a;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * The project's permission requester: b() lists the permissions a screen needs, a(activity) asks
 * for those not yet granted.
 */
public class a_2 {

    public List<String> b() {
        return new ArrayList<>();
    }

    public void a(Activity activity) {
        List<String> missing = new ArrayList<>();
        for (String permission : b()) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), 999);
        }
    }
}
