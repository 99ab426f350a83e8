/*
 * Drives the QR scanner activity under Robolectric with a fake camera and surface, and checks
 * where each way of entering a code leads. Every test builds the activity through open, which also
 * fires the surface callbacks so that the camera in CameraManager.cameraManager is open and
 * previewing. Frames made by frame are pushed through the shadow camera's preview callback, and
 * images made by png come back through pick as a gallery result. The ActivityFrom extra decides
 * the outcome: OTP and AUTO lead to OtpDevicesListActivity with the lock id, while LIST only
 * closes the scanner. Each test pauses, stops and destroys its controllers, and pausing is shown
 * to release the camera.
 */
package in.co.norvivia.ilock_key.qrcode.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.ImageButton;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import app.lock.key.scan.qrcode.camera.CameraManager;
import app.qrcode.handler.ScanFailureListener;
import in.co.norvivia.ilock_key.R;
import in.co.norvivia.ilock_key.TestBackend;
import in.co.norvivia.ilock_key.app_otp.OtpDevicesListActivity;

/** The QR scanner: camera frames, typed codes, the torch and picked images. */
@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {
    /**
     * The text every generated QR code carries; the tests expect a camera scan of it to yield the
     * lock id 880123, and a picked image of it to come back unchanged as the result.
     */
    private static final String CODE = "IL880123_1A2B-X";

    @Before
    public void permissionsGrantedAndBeepPlayable() {
        // Runs before every test; the shadow application then reports camera, location, Bluetooth
        // and vibrate permissions as granted whenever the activity checks them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.VIBRATE);
        // Answers every media source with the same info, a 300 ms clip with no preparation delay,
        // so the shadow media player has info for the beep's source and can prepare and play it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    /**
     * Builds the activity with the given caller in ActivityFrom and runs it through setup (create,
     * start, resume), then plays the surface's creation by hand so the camera and decode thread
     * exist before the test goes on.
     */
    private static ActivityController<CaptureActivity> open(String from) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CaptureActivity.class);
        intent.putExtra("ActivityFrom", from);
        ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class, intent).setup();
        // The window's surface appears: the camera opens and the decode thread starts.
        ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf((SurfaceView) controller.get().findViewById(R.id.scanner_view)).getFakeSurfaceHolder();
        // Every callback registered on the fake holder gets surfaceCreated, so the activity's own
        // callback is reached whatever else registered.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return controller;
    }

    /**
     * A size-by-size module matrix for CODE; 400 is used for camera frames and 300 for picked
     * images, matching each canvas.
     */
    private static BitMatrix qr(int size) throws Exception {
        return new QRCodeWriter().encode(CODE, BarcodeFormat.QR_CODE, size, size);
    }

    /** A 640x480 NV21 preview frame, white, with the code in it when given. */
    private static byte[] frame(BitMatrix code) {
        // NV21 layout: 640*480 = 307200 luma bytes, then 153600 interleaved chroma bytes, 460800
        // in all.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        // Chroma 128 is neutral, so the picture is plain grey-scale on white luma.
        Arrays.fill(frame, 640 * 480, frame.length, (byte) 128);
        // The code goes into the luma plane only, 120 pixels from the left and 40 from the top; a
        // 400x400 code covers columns 120 to 519 and rows 40 to 439, inside 640x480, while a code
        // wider than 520 or taller than 440 would spill past its row or the plane.
        for (int y = 0; code != null && y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                frame[(y + 40) * 640 + x + 120] = code.get(x, y) ? 0 : (byte) 255;
            }
        }
        return frame;
    }

    /**
     * Draws a 300x300 PNG, white except where a code module is set; every pixel reads the code, so
     * a given code must be at least 300 wide and tall, as qr(300) is.
     */
    private static byte[] png(BitMatrix code) throws Exception {
        BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                image.setRGB(x, y, code != null && code.get(x, y) ? 0 : 0xFFFFFF);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * Plays a gallery pick: the URI is registered with the shadow resolver, the result goes
     * straight to onActivityResult with request code 100, and the main looper is idled so work the
     * activity posted has run before the caller checks.
     */
    private static void pick(CaptureActivity activity, String name, byte[] image) {
        Uri uri = Uri.parse("content://media/external/images/media/" + name);
        // The supplier makes a fresh stream on every open, and each name gives its own URI, so the
        // two picks in a test do not share an image.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(image));
        activity.onActivityResult(100, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aScannedCodeHandsTheLockIdToTheDeviceList() throws Exception {
        ActivityController<CaptureActivity> controller = open("OTP");
        CaptureActivity activity = controller.get();
        // The camera opened by the surface callback, held in CameraManager's static cameraManager.
        Camera camera = CameraManager.cameraManager.camera;
        assertTrue(shadowOf(camera).isPreviewing());

        // A frame with no code: the scanner asks for the next frame and stays open.
        shadowOf(camera).invokePreviewCallback(frame(null));
        TestBackend.idleUntil(() -> CameraManager.cameraManager.previewCallback.previewHandler != null);
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A frame carrying qr(400) decodes and ends the scan.
        shadowOf(camera).invokePreviewCallback(frame(qr(400)));
        TestBackend.idleUntil(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OtpDevicesListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("880123", next.getStringExtra("ilockid"));
        assertEquals("OTP", next.getStringExtra("ActivityFrom"));
        // The points the decoder found have reached the viewfinder.
        assertFalse(activity.viewfinderView.possibleResultPoints.isEmpty());

        // Leaving the screen stops the decode thread and releases the camera.
        Thread decodeThread = activity.captureHandler.decodeThread;
        controller.pause();
        assertFalse(decodeThread.isAlive());
        assertTrue(shadowOf(camera).isReleased());
        assertNull(CameraManager.cameraManager.camera);
        controller.stop().destroy();
    }

    @Test
    public void typedCodeTorchAndPickedImage() throws Exception {
        ActivityController<CaptureActivity> controller = open("AUTO");
        CaptureActivity activity = controller.get();
        ImageButton flash = activity.findViewById(R.id.btn_flash);

        // This camera has no torch: a note, and the button stays as it is.
        flash.performClick();
        assertEquals(activity.getString(R.string.note_no_flashlight), ShadowToast.getTextOfLatestToast());
        // getCreatedFromResId tells which drawable the button shows; it is still the off icon.
        assertEquals(R.drawable.flashlightoff, shadowOf(flash.getDrawable()).getCreatedFromResId());

        Camera camera = CameraManager.cameraManager.camera;
        Camera.Parameters parameters = camera.getParameters();
        // Only once the shadow parameters list off and torch as supported, and are set back on the
        // camera, does a click find a torch.
        shadowOf(parameters).setSupportedFlashModes("off", "torch");
        camera.setParameters(parameters);
        // Each click flips between torch and off, and the icon follows the flash mode.
        flash.performClick();
        assertEquals(R.drawable.flashlighton, shadowOf(flash.getDrawable()).getCreatedFromResId());
        assertEquals("torch", camera.getParameters().getFlashMode());
        flash.performClick();
        assertEquals(R.drawable.flashlightoff, shadowOf(flash.getDrawable()).getCreatedFromResId());
        assertEquals("off", camera.getParameters().getFlashMode());

        // A picked image without a code: a note, the scanner stays.
        pick(activity, "1", png(null));
        assertEquals(activity.getString(R.string.note_identify_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // A picked image with a code: the scanner closes with the text as its result.
        pick(activity, "2", png(qr(300)));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The decoded text comes back unchanged under qr_scan_result.
        assertEquals(CODE, shadowOf(activity).getResultIntent().getStringExtra("qr_scan_result"));
        // This activity is finishing, so it is torn down and a fresh one is opened for the typed
        // code.
        controller.pause().stop().destroy();

        // The typed code goes on as typed.
        controller = open("AUTO");
        activity = controller.get();
        ((EditText) activity.findViewById(R.id.sendText)).setText("880123");
        activity.findViewById(R.id.enter).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OtpDevicesListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("880123", next.getStringExtra("ilockid"));
        assertEquals("AUTO", next.getStringExtra("ActivityFrom"));
        // The scanner finishes after handing the code on.
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void anotherCallerGoesNowhere() throws Exception {
        ActivityController<CaptureActivity> controller = open("LIST");
        CaptureActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.sendText)).setText("880123");
        activity.findViewById(R.id.enter).performClick();
        // With this caller a typed code neither closes the scanner nor, as the later null check of
        // started activities shows, opens anything.
        assertFalse(activity.isFinishing());

        // A scan closes the scanner and opens nothing.
        shadowOf(CameraManager.cameraManager.camera).invokePreviewCallback(frame(qr(400)));
        TestBackend.idleUntil(activity::isFinishing);
        assertNull(shadowOf(activity).getNextStartedActivity());
        controller.pause().stop().destroy();
    }

    @Test
    public void theLocationSettingsAnswerIsNoPickedImage() throws Exception {
        ActivityController<CaptureActivity> controller = open("OTP");
        CaptureActivity activity = controller.get();
        // Any PendingIntent serves as the prompt; newer Android requires a mutability flag when
        // one is created.
        PendingIntent prompt = PendingIntent.getActivity(activity, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        // A resolvable failure makes the scanner start the prompt for a result, which the shadow
        // records as an intent sender request.
        new ScanFailureListener(activity).onFailure(new ResolvableApiException(new Status(6, null, prompt)));

        // The user accepts the prompt: its answer comes back under the code the scanner asked with.
        int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
        activity.onActivityResult(requestCode, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        // No toast means the answer was not taken for a picked image without a code; Robolectric
        // clears toasts between tests, so an earlier test's toast cannot show here.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        controller.pause().stop().destroy();
    }
}
