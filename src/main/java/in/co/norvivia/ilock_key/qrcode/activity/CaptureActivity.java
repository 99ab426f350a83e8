/*
 * Runs a QR scanning screen: a SurfaceView shows the camera preview through the shared static
 * CameraManager, a CaptureActivityHandler drives decoding, and handleDecode turns a decoded text
 * into a lock id. The camera opens in initCamera only once the preview surface exists, either from
 * surfaceCreated or directly in onResume when hasSurface is still true. onPause undoes this in
 * order: the handler is marked done, the preview is stopped, the decode thread quits and is
 * joined, and the camera is released. A lock id can also be typed in, or read from a picked photo
 * by QrDecodeTask; scanned and typed ids go to OtpDevicesListActivity only when activityFrom is
 * "OTP" or "AUTO". onCreate also requests permissions and starts a Play services location settings
 * check whose outcome goes to ScanSuccessListener or ScanFailureListener.
 */
package in.co.norvivia.ilock_key.qrcode.activity;

import android.Manifest;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.Task;

import com.google.android.gms.location.LocationRequest;

import app.client.common.core.login.PermissionRequester;
import app.qrcode.handler.ScanFailureListener;
import app.qrcode.handler.ScanSuccessListener;
import app.qrcode.handler.QrDecodeTask;
import app.lock.key.scan.qrcode.camera.CameraAutoFocusCallback;
import app.lock.key.scan.qrcode.camera.CameraManager;
import app.lock.key.scan.qrcode.camera.CameraPreviewCallback;
import app.lock.key.scan.qrcode.camera.FlashlightManager;
import app.lock.key.scan.qrcode.decoding.CaptureActivityHandler;
import app.lock.key.scan.qrcode.decoding.InactivityTimer;

import in.co.norvivia.ilock_key.R;
import in.co.norvivia.ilock_key.app_otp.OtpDevicesListActivity;
import in.co.norvivia.ilock_key.qrcode.view.ViewfinderView;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;

/**
 * This activity opens the camera and does the actual scanning on a background thread.
 */
public class CaptureActivity extends AppCompatActivity
        implements SurfaceHolder.Callback, androidx.core.app.ActivityCompat.OnRequestPermissionsResultCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    public EditText inputField;
    public Button enterButton;
    public TextView appNameView;

    public Bitmap lastBitmap;
    /**
     * Read from the "ActivityFrom" extra in onCreate; it is shown in the title after "ILock-" and
     * forwarded unchanged, and only "OTP" and "AUTO" lead anywhere from a scan or manual entry.
     */
    public String activityFrom = "";

    /**
     * Request codes compared in onActivityResult; only a successful result for code 100 starts
     * decoding, using the Uri in the returned Intent.
     */
    private static final int SETTINGS_REQUEST_CODE = 1000;
    private static final int SCAN_FROM_PHOTO_REQUEST_CODE = 100;

    /**
     * Created by initCamera after the camera opens and set back to null in onPause once its decode
     * thread has ended, so a non-null value means a decoding session is active.
     */
    public CaptureActivityHandler captureHandler;
    public boolean flashOn = false;
    public ViewfinderView viewfinderView;
    public ProgressDialog progressDialog;
    public InactivityTimer inactivityTimer;
    public boolean playBeep;
    public boolean vibrateOnScan;
    public ImageButton flashButton;

    /**
     * Rewinds the beep after each play so the next start() in handleDecode plays it from the
     * beginning.
     */
    public final MediaPlayer.OnCompletionListener beepCompletionListener =
            mediaPlayer -> mediaPlayer.seekTo(0);
    public MediaPlayer beepPlayer;
    /**
     * True while the preview surface exists: set in surfaceCreated, cleared in surfaceDestroyed,
     * and read in onResume to choose between opening the camera at once or waiting for the
     * callback.
     */
    public boolean hasSurface;

    public View.OnClickListener flashClickListener =
            view -> {
                try {
                    // setTorch is asked for the opposite of flashOn, and the icon and flag flip
                    // only when it returns true; e.g. flashOn false and setTorch(true) returning
                    // true gives the "on" icon and flashOn true. A false return leaves both
                    // unchanged and shows the no-flashlight note.
                    if (CameraManager.cameraManager.setTorch(!flashOn)) {
                        if (flashOn) {
                            flashButton.setImageResource(R.drawable.flashlightoff);
                            flashOn = false;
                        } else {
                            flashButton.setImageResource(R.drawable.flashlighton);
                            flashOn = true;
                        }
                    } else {
                        Toast.makeText(CaptureActivity.this, R.string.note_no_flashlight,
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                e.printStackTrace();

                }
            };
    public PermissionRequester permissionRequester;
    public GoogleApiClient googleApiClient;


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case SETTINGS_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    data.getStringExtra("result");
                }
                break;
            case SCAN_FROM_PHOTO_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    Uri uri = data.getData();
                    // The dialog cannot be dismissed by the user while the picked image is being
                    // decoded.
                    progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage("Scanning...");
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    // onActivityResult runs on the main thread, so runOnUiThread invokes
                    // QrDecodeTask at once instead of queueing it.
                    this.runOnUiThread(new QrDecodeTask(this, uri));
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onBackPressed() {
        // The back key only reports activity to InactivityTimer; without super.onBackPressed() it
        // does not finish the screen, which the top back button does.
        InactivityTimer.onActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner);

        Application application = this.getApplication();
        // The static CameraManager is shared by every CaptureActivity in the process; it is built
        // once from the Application context and reused on later launches.
        if (CameraManager.cameraManager == null) {
            CameraManager.cameraManager = new CameraManager(application);
        }

        viewfinderView = findViewById(R.id.viewfinder_content);

        // Keeps the soft keyboard closed on entry even though the screen holds a text field.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);



        if (getIntent().getExtras()!=null){
            activityFrom  = getIntent().getStringExtra("ActivityFrom");
        }

        
        // On API 22 and above the requester is given location, camera, Bluetooth and vibrate
        // permissions together; getPermissions returns the list built here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            permissionRequester = new PermissionRequester() {
                @Override
                public List<String> getPermissions() {
                    List<String> permissions = new ArrayList<>();
                    permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                    permissions.add(Manifest.permission.CAMERA);
                    permissions.add(Manifest.permission.BLUETOOTH);
                    permissions.add(Manifest.permission.BLUETOOTH_ADMIN);
                    permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                    permissions.add(Manifest.permission.VIBRATE);
                    super.getPermissions();
                    return permissions;
                }
            };

            permissionRequester.requestMissing(CaptureActivity.this);

        }


        int hasCameraPermission = androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

        // Separate camera check: when a rationale should be shown (API 23+) only a toast appears
        // and no request is made; otherwise the camera permission is requested with code 0, the
        // code onRequestPermissionsResult tests first.
        if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                Toast.makeText(getBaseContext(), "Camera access is required to display the camera preview.",
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getBaseContext(),
                        "Permission is not available. Requesting camera permission.",
                        Toast.LENGTH_SHORT).show();
                androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                        0);
            }
        }



        // The Play services client and the location settings check are set up once per activity
        // instance; the client connected here is disconnected in onDestroy.
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();

            googleApiClient.connect();

            LocationRequest mLocationRequest = new LocationRequest();
            // Intervals are in milliseconds: updates every 10 s, never faster than every 5 s, at
            // high accuracy; setAlwaysShow(true) asks for the settings prompt to be shown whenever
            // settings need changing.
            mLocationRequest.setInterval(10000);
            mLocationRequest.setFastestInterval(5000);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);



            List<LocationRequest> requests = new ArrayList<>();
            requests.add(mLocationRequest);
            Task<LocationSettingsResponse> settingsTask = LocationServices.getSettingsClient(this)
                    .checkLocationSettings(new LocationSettingsRequest.Builder().addAllLocationRequests(requests).setAlwaysShow(true).build());

            // Register the success and failure listeners on the main thread, bound to this activity.
            ScanSuccessListener successListener = new ScanSuccessListener(this);
            settingsTask.addOnSuccessListener(this, successListener);

            ScanFailureListener failureListener = new ScanFailureListener(this);
            settingsTask.addOnFailureListener(this, failureListener);

        }


        AppCompatImageButton topBackBut = findViewById(R.id.topback);
        topBackBut.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        appNameView = (TextView) findViewById(R.id.appname);
        // With activityFrom "OTP" the title reads "ILock-OTP".
        appNameView.setText(MessageFormat.format("ILock-{0}", activityFrom));

        enterButton = (Button) findViewById(R.id.enter);
        inputField = (EditText) findViewById(R.id.sendText);


        // Manual entry sends the typed text as "ilockid" exactly as entered, without the "IL"
        // removal and splitting that handleDecode applies; for any activityFrom other than "OTP"
        // or "AUTO" the click does nothing.
        enterButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent intent = null;
                String code = inputField.getText().toString();
                if (activityFrom.equals("OTP") && !activityFrom.isEmpty()) {
                    intent = new Intent(CaptureActivity.this, OtpDevicesListActivity.class);
                } else if (activityFrom.equals("AUTO") && !activityFrom.isEmpty()) {
                    intent = new Intent(CaptureActivity.this, OtpDevicesListActivity.class);
                } else {
                    return;
                }
                intent.putExtra("ilockid", code);
                intent.putExtra("ActivityFrom", activityFrom);

                startActivity(intent);
                finish();
            }

        });


        flashButton = findViewById(R.id.btn_flash);
        flashButton.setOnClickListener(flashClickListener);
        hasSurface = false;
        // onDestroy relies on this timer and its executor, so it must be created here before the
        // activity can be destroyed.
        inactivityTimer = new InactivityTimer(this);
    }

    @Override
    public void onDestroy() {
        // Cancels any pending inactivity task, interrupting it if running, then shuts the executor
        // down so no new task runs; both the timer and googleApiClient are set in onCreate.
        InactivityTimer timer = this.inactivityTimer;
        ScheduledFuture future = timer.inactivityFuture;
        if (future != null) {
            future.cancel(true);
            timer.inactivityFuture = null;
        }
        timer.executor.shutdown();
        googleApiClient.disconnect();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The beep player is released here and built again by onResume.
        if (beepPlayer != null) {
            beepPlayer.release();
            beepPlayer = null;
        }
        CaptureActivityHandler handler = this.captureHandler;
        if (handler != null) {
            // The handler is marked DONE before the preview stops and the decode thread is told to
            // quit.
            handler.state = CaptureActivityHandler.State.DONE;

            // Stop the camera preview and detach its callbacks.
            CameraManager manager = CameraManager.cameraManager;
            Camera camera = manager.camera;
            if (camera != null && manager.previewing) {
                // One-shot preview callbacks are not kept by the camera after firing, so only the
                // continuous mode needs setPreviewCallback(null).
                if (!manager.useOneShotPreviewCallback) {
                    camera.setPreviewCallback(null);
                }
                manager.camera.stopPreview();
                CameraPreviewCallback previewCallback = manager.previewCallback;
                // Both callbacks drop their handler and message id so they no longer point at the
                // handler being torn down.
                previewCallback.previewHandler = null;
                previewCallback.previewMessage = 0;
                CameraAutoFocusCallback autoFocusCallback = manager.autoFocusCallback;
                autoFocusCallback.autoFocusHandler = null;
                autoFocusCallback.autoFocusMessage = 0;
                manager.previewing = false;
            }

            // The quit message goes to the decode thread's own handler, and join then blocks until
            // that thread ends, so decoding has stopped before the camera is released below.
            Message.obtain(handler.decodeThread.getHandler(), R.id.quit).sendToTarget();
            try {
                handler.decodeThread.join();
            } catch (InterruptedException e) {
            }
            // Pending success and failure messages are removed so a result queued before the pause
            // is not handled afterwards.
            handler.removeMessages(R.id.decode_succeeded);
            handler.removeMessages(R.id.decode_failed);
            captureHandler = null;
        }

        // Release the camera driver.
        CameraManager cameraManager = CameraManager.cameraManager;
        if (cameraManager.camera != null) {
            // The flashlight is switched off before the camera is released and the shared
            // manager's camera is cleared for the next initCamera.
            FlashlightManager.setFlashlight(false);
            cameraManager.camera.release();
            cameraManager.camera = null;
        }
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @Override
    public void onResume() {
        super.onResume();

        SurfaceView surfaceView = findViewById(R.id.scanner_view);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        if (hasSurface) {
            // The activity was paused but not stopped, so the surface still exists. Therefore
            // surfaceCreated() won't be called, so init the camera here.
            initCamera(surfaceHolder);
        } else {
            // Install the callback and wait for surfaceCreated() to init the camera.
            surfaceHolder.addCallback(this);
        }
        // The beep plays only in normal ringer mode; silent or vibrate mode turns it off for this
        // resume.
        playBeep = true;
        AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            playBeep = false;
        }

        if (playBeep && beepPlayer == null) {
            // Play the beep on the music stream.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            // Built only when a beep is wanted and no player exists; onPause releases it, so each
            // resume builds a fresh one.
            beepPlayer = new MediaPlayer();
            beepPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            beepPlayer.setOnCompletionListener(beepCompletionListener);
            AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
            try {
                beepPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                file.close();
                // Volume is 0.10 on both channels; if loading or preparing the raw resource throws
                // IOException, beepPlayer stays null and handleDecode skips the beep.
                beepPlayer.setVolume(0.10f, 0.10f);
                beepPlayer.prepare();
            } catch (IOException e) {
                beepPlayer = null;
            }
        }
        // Vibration is enabled on every resume, whatever the ringer mode.
        vibrateOnScan = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {


        try {
            if (requestCode == 0) {

                // A granted camera request (code 0) returns with no toast, and a denied one falls
                // through to the toasts below. An empty grantResults, as for a cancelled request,
                // makes index 0 throw, and the catch ends the method with no toast.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    return;
                }
            }else if (requestCode == 999 ){
                int firstResult = grantResults[0];
            }


            // The toast depends on the results array: exactly one granted result shows "granted",
            // while a denial or more than one result shows "denied".
            if (grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getBaseContext(), "Camera permission was granted",
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getBaseContext(), "Camera permission request was denied",
                        Toast.LENGTH_SHORT).show();
            }

        }catch (Exception e){}

    }

    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(com.google.android.gms.common.ConnectionResult result) {

    }

    // *********************************** SurfaceView Callback methods ***********************************

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The guard stops a repeated surfaceCreated from opening the camera twice.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int i, int i1, int i2) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so the next onResume waits for surfaceCreated instead of opening the camera on a
        // surface that no longer exists.
        hasSurface = false;
    }

    /**
     * A valid barcode has been found, so give an indication
     * of success and show the results.
     *
     * @param rawResult The contents of the barcode.
     */

    public void handleDecode(com.google.zxing.Result rawResult) {


        // beepPlayer is null after a failed prepare or after onPause, and the beep is skipped
        // then.
        if (playBeep && beepPlayer != null) {
            beepPlayer.start();
        }
        if (vibrateOnScan) {
         Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(200);
        }


        // An empty decoded text only shows the scan-failed note, and the activity then finishes.
        if (TextUtils.isEmpty(rawResult.getText())) {
            Toast.makeText(this, R.string.note_scan_failed, Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = null;
            // Example: "IL123_A-7" loses every "IL", not just a leading one, giving "123_A-7"; the
            // part before the first "-" is "123_A", and the part before the first "_" gives
            // ilockId "123". A text with no "-" or "_" passes through whole after the "IL"
            // removal.
            String code = rawResult.getText().replaceAll("IL", "");
            String[] dashParts = code.split("-");
            String[] underscoreParts = dashParts[0].split("_");
            String ilockId = underscoreParts[0];

            // Both "OTP" and "AUTO" open the same device list and pass activityFrom along; any
            // other value finishes the activity without navigating.
            if (activityFrom.equals("OTP") && !activityFrom.isEmpty()) {
                intent = new Intent(CaptureActivity.this, OtpDevicesListActivity.class);
            } else if (activityFrom.equals("AUTO") && !activityFrom.isEmpty()) {
                intent = new Intent(CaptureActivity.this, OtpDevicesListActivity.class);
            }else {
                finish();
                return;
            }
            intent.putExtra("ilockid", ilockId);
            intent.putExtra("ActivityFrom", activityFrom);

            startActivity(intent);
            finish();

        }
        finish();
    }

    private void initCamera(SurfaceHolder surfaceHolder) {
        try {
            // openDriver gets the preview surface; an IOException or RuntimeException returns
            // early and leaves captureHandler null, so no decoding starts.
            CameraManager.cameraManager.openDriver(surfaceHolder);
        } catch (IOException | RuntimeException ioe) {
            return;
        }
        if (captureHandler == null) {
            // Made once per camera session; onPause sets it back to null, so the next initCamera
            // builds a new one.
            captureHandler = new CaptureActivityHandler(this, null, null);
        }
    }

}
