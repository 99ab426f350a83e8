package app.qrcode.handler;

import in.co.norvivia.ilock_key.qrcode.activity.CaptureActivity;

public class ScanSuccessListener implements c.f.b.a.o.c_2 {
    public ScanSuccessListener(CaptureActivity captureActivity) {


    }

    @Override
    public void a(Object obj) {
        // The cast throws ClassCastException unless the object has exactly this type.
        c.f.b.a.m.c_2 scanResult= (c.f.b.a.m.c_2) obj;
    }
}
