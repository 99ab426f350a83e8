package app.qrcode.handler;

import android.content.IntentSender;

import c.f.b.a.g.g.h;
import c.f.b.a.o.b_2;

import in.co.norvivia.ilock_key.qrcode.activity.CaptureActivity;

public class ScanFailureListener implements b_2 {

    public final CaptureActivity activity;
    public ScanFailureListener(CaptureActivity activity){
        this.activity=activity;
    }
    @Override
    public void b(Exception e) {
        try {
            // Only h exceptions are passed on with the activity and 100. Other exceptions are
            // dropped, as is a SendIntentException from that call.
            if (e instanceof h) {
                ((h) e).a(activity, 100);
            }
        } catch (IntentSender.SendIntentException e1) {
            //do nothing
        }
    }
}
