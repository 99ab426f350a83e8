package app.qrcode.handler;

import android.content.IntentSender;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.OnFailureListener;

import android.app.Activity;

public class ScanFailureListener implements OnFailureListener {

    public final Activity activity;
    public ScanFailureListener(Activity activity){
        this.activity=activity;
    }
    @Override
    public void onFailure(Exception e) {
        try {
            // Only ResolvableApiExceptions are passed on with the activity and 1000, the code under
            // which both screens handle the location-settings answer. Other exceptions are dropped,
            // as is a SendIntentException from that call.
            if (e instanceof ResolvableApiException) {
                ((ResolvableApiException) e).startResolutionForResult(activity, 1000);
            }
        } catch (IntentSender.SendIntentException e1) {
            //do nothing
        }
    }
}
