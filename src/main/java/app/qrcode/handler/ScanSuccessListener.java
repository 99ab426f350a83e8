/*
 * Success callback for a location-settings check: it casts the result to LocationSettingsResponse
 * and does nothing more, and its constructor ignores the activity.
 */
package app.qrcode.handler;

import android.app.Activity;

public class ScanSuccessListener implements com.google.android.gms.tasks.OnSuccessListener {
    public ScanSuccessListener(Activity activity) {


    }

    @Override
    public void onSuccess(Object obj) {
        com.google.android.gms.location.LocationSettingsResponse response= (com.google.android.gms.location.LocationSettingsResponse) obj;
    }
}
