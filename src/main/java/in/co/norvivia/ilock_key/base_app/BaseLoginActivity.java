/*
 * Drives the sign-in screen. One activity switches between login, registration and OTP panels. On
 * start-up it sends a user whose stored status is "A" straight to the PIN screen, and shows the
 * OTP panel for status "D". Every button goes through onClick, which reads the form fields, checks
 * them, shows the shared loading dialog and queues a Volley POST to the same endpoint with its own
 * listener pair. Login and registration first call getCurrentLocation, which registers this
 * activity as a LocationListener and returns whatever fix the chosen provider already holds. The
 * token, the form strings and the location fields are shared state: onCreate and onClick write
 * them, and the request builders read them.
 */
package in.co.norvivia.ilock_key.base_app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationServices;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputEditText;

import app.db.DatabaseHelper;
import app.ui.dialog.LoadingDialog;
import app.login.LoginErrorListener;
import app.login.LoginRequest;
import app.login.LoginResponseListener;
import app.qrcode.handler.ScanFailureListener;
import app.qrcode.handler.ScanSuccessListener;
import app.login.RegisterErrorListener;
import app.login.RegisterRequest;
import app.login.RegisterResponseListener;
import app.client.common.core.login.PermissionRequester;
import app.client.common.core.login.RequiredPermissions;
import app.login.ResendOtpErrorListener;
import app.login.ResendOtpRequest;
import app.login.ResendOtpResponseListener;
import app.login.VerifyOtpErrorListener;
import app.login.VerifyOtpRequest;
import app.login.VerifyOtpResponseListener;

import in.co.norvivia.ilock_key.R;
import in.co.norvivia.ilock_key.app.AppController;
import in.co.norvivia.ilock_key.util.MyTextView;
import in.co.norvivia.ilock_key.util.ProgressView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the LocationManager and Play services callbacks itself, so the activity can be passed
 * directly as the listener; the Play services connection callbacks are all no-ops.
 */
public class BaseLoginActivity extends AppCompatActivity implements View.OnClickListener,
        LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    public static final String TAG = BaseLoginActivity.class.getSimpleName();
    /**
     * Created in onCreate; the click handlers and onDestroy call progressHelper.dialog directly,
     * so they rely on onCreate having reached the point that creates it.
     */
    public LoadingDialog progressHelper;

    public Button loginButton, resendOtpButton, verifyOtpButton, registerButton;
    public TextInputEditText usernameEditText, mobileEditText, otpEditText, loginPinEditText;
    public TextInputEditText registerUsernameEditText, registerMobileEditText, registerPinEditText, registerClientEditText;
    public DatabaseHelper databaseHelper;
    public AppCompatImageButton reeditButton;
    /**
     * token is loaded from stored user data in onCreate and stays empty when none is stored;
     * loginStatus comes from the same map.
     */
    public String token = "", loginStatus;
    /**
     * Copies of the login form values, refreshed on each login click; latitude and longitude hold
     * the last fix as decimal strings.
     */
    public String mobile = "", username = "", otp = "", latitude = "", longitude = "", loginPin = "";
    public String registerMobile = "", registerUsername = "", registerPin = "", registerClient = "";
    public MyTextView loginPageTab, registerPageTab;
    public LinearLayout loginLayout, otpLayout, registerLayout;
    public LocationManager locationManager;
    public TextView mobileText;
    public PermissionRequester permissionRequester;
    /**
     * Sent as keyword2 in both the login and register requests; nothing in this class changes it.
     */
    public String loginType = "0";
    /**
     * Static, so every instance shares one double-press window; it starts at 0, so the first press
     * always shows the toast.
     */
    public static long lastBackPressTime;
    /**
     * Holds the value read from buttonfromdb on re-edit; only "register" selects the registration
     * panel.
     */
    public String buttonFrom = "";
    /**
     * lastLocation is what getCurrentLocation returns; location keeps the last result handed to
     * onCreate or onClick.
     */
    public Location location, lastLocation = null;
    /**
     * Both provider flags are re-read from LocationManager on every getCurrentLocation call.
     */
    public boolean gpsEnabled = false;
    public boolean networkEnabled = false;

    public BaseLoginActivity() {
        new Handler();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1000 is handled; when that result comes back cancelled, a fresh
        // RequiredPermissions asks again for whatever is still missing.
        switch (requestCode) {
            case 1000:
                if (resultCode == RESULT_OK) {
                    data.getStringExtra("result");
                }
                if (resultCode == RESULT_CANCELED) {
                    permissionRequester = new RequiredPermissions(BaseLoginActivity.this);
                    permissionRequester.requestMissing(BaseLoginActivity.this);
                }
                break;
        }
    }
    @Override
    public void onBackPressed() {
        // Example: a press at 10,000 ms stores 10,000; a second press at 11,500 ms is under the
        // 12,000 ms limit and goes back, while one at 12,500 ms shows the toast and restarts the
        // window.
        if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
            // Hands the press to the dispatcher, which runs any registered callbacks before the
            // default back behaviour.
            getOnBackPressedDispatcher().onBackPressed();
        } else {
            Toast.makeText(getBaseContext(), "Press Once Again to Go Back!", Toast.LENGTH_SHORT).show();
        }
        // Updated on every press, including the one that goes back.
        lastBackPressTime = System.currentTimeMillis();
    }

    @Override
    public void onClick(View view) {
        String url;

        switch (view.getId()) {
            case R.id.topback:
                onBackPressed();
                break;
            // The tab cases only toggle visibility, keeping exactly one of the three panels shown.
            case R.id.login_pg:
                loginLayout.setVisibility(View.VISIBLE);
                registerLayout.setVisibility(View.GONE);
                otpLayout.setVisibility(View.GONE);
                break;
            case R.id.register_pg:
                loginLayout.setVisibility(View.GONE);
                registerLayout.setVisibility(View.VISIBLE);
                otpLayout.setVisibility(View.GONE);
                break;
            // Resend sends only the stored token; nothing is validated first, so the request goes
            // out even when token is empty.
            case R.id.btn_resendotp:
                progressHelper.dialog.show();
                url = "http://backend.example/api/Open/Index.php";
                progressHelper.getInfoText().setText("Getting Data...");
                ResendOtpResponseListener resendListener = new ResendOtpResponseListener(
                        BaseLoginActivity.this);
                ResendOtpErrorListener resendErrorListener = new ResendOtpErrorListener(BaseLoginActivity.this);
                ResendOtpRequest resendRequest = new ResendOtpRequest(BaseLoginActivity.this,
                        Request.Method.POST, url, resendListener, resendErrorListener, token);
                // Volley retry policy: a 75,000 ms first timeout and one retry; the multiplier of
                // 1.0 adds 75,000 ms, so the retry waits up to 150,000 ms.
                resendRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(75000,
                        1,
                        1.0f));
                // Bypasses the Volley cache so each tap reaches the server.
                resendRequest.setShouldCache(false);
                // The tag string identifies this request in the shared queue.
                AppController.getInstance().addToRequestQueue((Request) resendRequest, "req_Resend_OTP");
                break;
            case R.id.btn_verifyotp:
                // The dialog is shown before validation; this method dismisses it only in the
                // invalid-input branch, not after a request is queued.
                progressHelper.dialog.show();
                otp = otpEditText.getText().toString().trim();
                // Requires a stored token, so a user with no saved data cannot verify from this
                // screen.
                if (!otp.isEmpty() && !token.equals("")) {
                    url = "http://backend.example/api/Open/Index.php";
                    progressHelper.getInfoText().setText("Getting Data...");
                    VerifyOtpResponseListener verifyListener = new VerifyOtpResponseListener(BaseLoginActivity.this);
                    VerifyOtpErrorListener verifyErrorListener = new VerifyOtpErrorListener(BaseLoginActivity.this);
                    VerifyOtpRequest verifyRequest = new VerifyOtpRequest(BaseLoginActivity.this,
                            Request.Method.POST, url, verifyListener, verifyErrorListener,
                            otp, token);
                    verifyRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(75000,
                            1,
                            1.0f));
                    verifyRequest.setShouldCache(false);
                    AppController.getInstance().addToRequestQueue((Request) verifyRequest, "req_Verify_Otp");
                } else {
                    progressHelper.dialog.dismiss();
                    Toast.makeText(BaseLoginActivity.this, "Please Enter Valid Details", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btn_login:
                progressHelper.dialog.show();
                // Location is fetched first; a null result (no permission, no provider, or no fix
                // recorded yet) stops the login before any field is read.
                location = getCurrentLocation();
                if (location == null || location.equals("")) {
                    progressHelper.dialog.dismiss();
                    Toast.makeText(this, "Cannot Get Location Make Sure Internet and Location(GPS) Enabled", Toast.LENGTH_LONG).show();
                } else {
                    latitude = String.valueOf(location.getLatitude());
                    longitude = String.valueOf(location.getLongitude());
                    url = "http://backend.example/api/Open/Index.php";

                    // requireNonNull throws NullPointerException if a field returns no text
                    // object; nothing in this handler catches it.
                    mobile = Objects.requireNonNull(mobileEditText.getText()).toString();
                    username = Objects.requireNonNull(usernameEditText.getText()).toString();
                    loginPin = Objects.requireNonNull(loginPinEditText.getText()).toString();

                    // Unlike the OTP value, these fields are not trimmed, so a lone space counts
                    // as input.
                    if (!mobile.isEmpty() && !username.isEmpty() && !loginPin.isEmpty()
                            && !latitude.isEmpty() && !longitude.isEmpty()) {
                        String keyword = username;
                        String value = mobile;
                        String keyword2 = loginType;
                        // Coordinates are joined as "lat,lng", e.g. "12.9716,77.5946".
                        String value2 = latitude + "," + longitude;
                        String pin = loginPin;
                        progressHelper.getInfoText().setText("Getting Data...");

                        // The response listener receives the entered PIN as well as the activity.
                        LoginResponseListener loginListener = new LoginResponseListener(BaseLoginActivity.this, loginPin);
                        LoginErrorListener loginErrorListener = new LoginErrorListener(BaseLoginActivity.this);
                        LoginRequest loginRequest = new LoginRequest(BaseLoginActivity.this,
                                Request.Method.POST, url, loginListener, loginErrorListener,
                                keyword, value, keyword2, value2, pin);
                        // Same retry and cache settings as the other requests; queued under the
                        // tag "Login_Now".
                        loginRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(75000,
                                1,
                                1.0f));
                        loginRequest.setShouldCache(false);
                        AppController.getInstance().addToRequestQueue(loginRequest, "Login_Now");
                    } else {
                        progressHelper.dialog.dismiss();
                        Toast.makeText(BaseLoginActivity.this, "Please Enter Valid Details", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.btn_register:
                progressHelper.dialog.show();
                // Same location gate as login, but the failure toast is the generic one.
                location = getCurrentLocation();
                if (location == null || location.equals("")) {
                    progressHelper.dialog.dismiss();
                    Toast.makeText(this, "Please Enter Valid Details", Toast.LENGTH_SHORT).show();
                } else {
                    latitude = String.valueOf(location.getLatitude());
                    longitude = String.valueOf(location.getLongitude());
                    url = "http://backend.example/api/Open/Index.php";
                    registerMobile = Objects.requireNonNull(registerMobileEditText.getText()).toString();
                    registerUsername = Objects.requireNonNull(registerUsernameEditText.getText()).toString();
                    registerPin = Objects.requireNonNull(registerPinEditText.getText()).toString();
                    registerClient = Objects.requireNonNull(registerClientEditText.getText()).toString();
                    // All four registration fields are required; the client value is passed to
                    // RegisterRequest as an extra argument.
                    if (!registerMobile.isEmpty() && !registerUsername.isEmpty() && !registerPin.isEmpty()
                            && !registerClient.isEmpty() && !latitude.isEmpty() && !longitude.isEmpty()) {
                        String keyword = registerUsername;
                        String value = registerMobile;
                        String keyword2 = loginType;
                        String value2 = latitude + "," + longitude;
                        String pin = registerPin;
                        String client = registerClient;
                        progressHelper.getInfoText().setText("Getting Data...");

                        // As with login, the response listener receives the PIN entered in the
                        // form.
                        RegisterResponseListener registerListener = new RegisterResponseListener(BaseLoginActivity.this, registerPin);
                        RegisterErrorListener registerErrorListener = new RegisterErrorListener(BaseLoginActivity.this);
                        RegisterRequest registerRequest = new RegisterRequest(BaseLoginActivity.this,
                                Request.Method.POST, url, registerListener, registerErrorListener, keyword, value,
                                keyword2, value2, pin, client);
                        registerRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(75000,
                                1,
                                1.0f));
                        registerRequest.setShouldCache(false);
                        AppController.getInstance().addToRequestQueue((Request)registerRequest, "Register");
                    } else {
                        progressHelper.dialog.dismiss();
                        Toast.makeText(BaseLoginActivity.this, "Please Enter Valid Details", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.ibtn_reedit:
                // Creates a new DatabaseHelper, replacing the one made in onCreate.
                databaseHelper = new DatabaseHelper(BaseLoginActivity.this);
                // Read which form (login or register) the user last submitted from
                HashMap<String, String> lastForm = new HashMap<>();
                SQLiteDatabase db = databaseHelper.getReadableDatabase();
                // Queries the whole buttonfromdb table but keeps only column 0 of the first row.
                Cursor cursor = db.rawQuery("select * from buttonfromdb", null);
                cursor.moveToFirst();
                // moveToFirst fails on an empty table, so the count check guards getString.
                if (cursor.getCount() > 0) {
                    lastForm.put("buttonfrom", cursor.getString(0));
                }
                cursor.close();
                // The database is closed after this one read and opened again on the next tap.
                db.close();
                Log.d("DBAccess", "Fetching user from Sqlite: " + lastForm.toString());
                // With no stored row nothing changes; otherwise any value but "register" shows the
                // login panel, and the OTP panel is hidden in both cases.
                if (lastForm.size() > 0) {
                    buttonFrom = lastForm.get("buttonfrom");
                    if (buttonFrom.equals("register")) {
                        loginLayout.setVisibility(View.GONE);
                        registerLayout.setVisibility(View.VISIBLE);
                    } else {
                        loginLayout.setVisibility(View.VISIBLE);
                        registerLayout.setVisibility(View.GONE);
                    }
                    otpLayout.setVisibility(View.GONE);
                    Log.i(TAG, "DBAccess " + loginStatus);
                }
                break;
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before bindViews, which looks up its views in this layout.
        setContentView( R.layout.base_activity_login);
        // One try covers all setup: the first exception is logged, and every later step, including
        // the dialog and the permission request, is skipped.
        try {
            bindViews();
            databaseHelper = new DatabaseHelper(this);
            // Stored user data decides the starting state; an empty map means a first run.
            HashMap<String, String> userData = databaseHelper.getInsertUserData();
            if (userData.size() > 0) {
                token = userData.get("token");
                loginStatus = userData.get("l_status");
                String imei = userData.get("imei");

                // The stored imei value is parsed as a JSON array; text that is not one throws and
                // ends setup through the catch below.
                JSONArray imeiArray = new JSONArray(imei);
                JSONObject item = new JSONObject();
                for (int i = 0; i < imeiArray.length(); i++) {
                    item = imeiArray.getJSONObject(i);
                }
                Log.i(TAG, "DBAccess");
                // Status "A" hands over to the PIN screen; status "D" opens on the OTP panel; any
                // other status leaves the layout as inflated.
                if (loginStatus.equals("A")) {
                    Intent logintent = new Intent(BaseLoginActivity.this, BaseLoginPinActivity.class);
                    startActivity(logintent);
                    // finish() does not return, so the dialog setup and permission request below
                    // still run before the activity closes.
                    finish();
                } else if (loginStatus.equals("D")) {
                    loginLayout.setVisibility(View.GONE);
                    registerLayout.setVisibility(View.GONE);
                    otpLayout.setVisibility(View.VISIBLE);
                }
                Log.i(TAG, "DBAccess " + loginStatus);

            } else {
                // Only a first run checks connectivity, and only to show a hint; setup continues
                // offline.
                ConnectivityManager conMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo activeNetworkInfo = Objects.requireNonNull(conMgr).getActiveNetworkInfo();
                // A network that is still connecting counts as connected.
                boolean isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
                if (!isConnected) {
                    Toast.makeText(getBaseContext(), "Press Turn On Internet!", Toast.LENGTH_SHORT).show();
                }
            }
            // Must exist before any click, since every request case calls
            // progressHelper.dialog.show().
            progressHelper = new LoadingDialog(this);
            progressHelper.initDialog();
            progressHelper.getInfoText().setText("Please Wait...");

            // Sets the spinner to a single grey stroke colour of rgb 76, 76, 76.
            int initColor = Color.rgb(76, 76, 76);
            ProgressView progressView = progressHelper.dialog.findViewById(R.id.progress);
            ProgressView circularView = progressView;
            circularView.setStrokeColors(new int[]{initColor});

            // Requests missing permissions, then tries a location at once; if permission is not
            // yet granted this call returns null, and the lookup at tap time is the one that
            // counts.
            permissionRequester = new RequiredPermissions(this);
            permissionRequester.requestMissing(this);
            location = getCurrentLocation();
            // Keeps the soft keyboard hidden on open and drops focus from any field.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            View view = this.getCurrentFocus();
            if (view != null) {
                view.clearFocus();
            }
        } catch (Exception e) {
            Log.e(TAG + ",create", e.toString());
        }
    }

    @Override
    public void attachBaseContext( Context newBase) {
        super.attachBaseContext(newBase);
        // Installs MultiDex at the earliest activity hook, before onCreate loads further classes.
        androidx.multidex.MultiDex.install(this);
    }


    /**
     * The Play services connection callbacks do nothing; location comes only from LocationManager.
     */
    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed( com.google.android.gms.common.ConnectionResult connectionResult) {

    }

    /**
     * Because updates stop here, each getCurrentLocation call produces at most one new fix before
     * listening ends.
     */
    @Override
    public void onLocationChanged(Location location) {
        // One fix is enough: it is now the provider's last known location.
        locationManager.removeUpdates(this);
    }

    /**
     * Provider callbacks are left empty; availability is re-read from LocationManager on each
     * lookup.
     */
    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    @Override
    public void onPointerCaptureChanged(boolean b) {

    }


    @Override
    public void onDestroy() {
        // Stops location updates so the manager no longer calls into this activity, and dismisses
        // the dialog so its window does not outlive the activity.
        Log.i(BaseLoginActivity.TAG + "MAINACT", "onDestroy!");
        if (locationManager != null)
            locationManager.removeUpdates(this);
        if (progressHelper.dialog.isShowing())
            progressHelper.dialog.dismiss();
        super.onDestroy();
    }

    /**
     * Looks up the form views and registers this activity as click handler for the buttons and
     * both tabs; must run after setContentView.
     */
    public final void bindViews() {
        usernameEditText = findViewById(R.id.username_edit_text);
        mobileEditText = findViewById(R.id.mobile_edit_text);
        otpEditText = findViewById(R.id.verifyotp_edit_text);
        loginPinEditText = findViewById(R.id.loginpin_edit_text);

        registerUsernameEditText = findViewById(R.id.re_username_edit_text);
        registerMobileEditText = findViewById(R.id.re_mobile_edit_text);
        registerPinEditText = findViewById(R.id.re_loginpin_edit_text);
        registerClientEditText = findViewById(R.id.re_client_edit_text);

        loginButton = findViewById(R.id.btn_login);
        reeditButton = findViewById(R.id.ibtn_reedit);
        verifyOtpButton = findViewById(R.id.btn_verifyotp);
        resendOtpButton = findViewById(R.id.btn_resendotp);
        registerButton = findViewById(R.id.btn_register);

        loginPageTab = findViewById(R.id.login_pg);
        registerPageTab = findViewById(R.id.register_pg);
        loginLayout = findViewById(R.id.llay_login);
        otpLayout = findViewById(R.id.llay_otp);
        registerLayout = findViewById(R.id.llay_register);
        mobileText = findViewById(R.id.mobtxt);
        MyTextView deviceId = findViewById(R.id.lockidtxt);

        loginButton.setOnClickListener(this);
        verifyOtpButton.setOnClickListener(this);
        reeditButton.setOnClickListener(this);
        loginPageTab.setOnClickListener(this);
        registerPageTab.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        resendOtpButton.setOnClickListener(this);
        MyTextView appNameText = findViewById(R.id.appname);
    }


    /**
     * Never waits for a new fix: it returns at most the provider's last known location at the
     * moment of the call.
     */
    public final Location getCurrentLocation() {

        // Uses the application context, so the manager is not tied to this activity.
        locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

        gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // With both providers off, a settings check starts and the method returns whatever
        // lastLocation held from an earlier call, or null on the first.
        if (!gpsEnabled && !networkEnabled) {
            // No provider is enabled: check the location settings so the user can be prompted
            LocationRequest mLocationRequest = new LocationRequest();
            // 10 s interval, 5 s fastest, high accuracy; this request only feeds the settings
            // check, so no updates are started from it.
            mLocationRequest.setInterval(10000L);
            mLocationRequest.setFastestInterval(5000L);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            ArrayList<LocationRequest> locationRequests = new ArrayList<>();
            locationRequests.add(mLocationRequest);
            LocationSettingsRequest settingsRequest = new LocationSettingsRequest.Builder().addAllLocationRequests(locationRequests).setAlwaysShow(false).build();
            // The check runs asynchronously, so its result reaches the scan listeners after this
            // method has returned.
            Task<LocationSettingsResponse> settingsTask = LocationServices.getSettingsClient(BaseLoginActivity.this).checkLocationSettings(settingsRequest);

            // Listeners registered with an activity are removed when that activity stops.
            settingsTask.addOnSuccessListener(BaseLoginActivity.this,
                    new ScanSuccessListener(BaseLoginActivity.this));

            settingsTask.addOnFailureListener(BaseLoginActivity.this,
                    new ScanFailureListener(BaseLoginActivity.this));
        } else {
            // The network provider when it is on, else satellite location.
            String provider = networkEnabled ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
            // Cleared whenever a provider is on, so a fix from an earlier call does not carry
            // over.
            lastLocation = null;
            // Only coarse permission is checked; without it the method returns null and registers
            // no updates.
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return null;
            } else {
                // A 500 ms minimum time and 0 m distance ask for the first fix as soon as
                // possible; onLocationChanged removes the listener once it arrives.
                locationManager.requestLocationUpdates(provider, 500L, 0.0F, BaseLoginActivity.this);
                if (locationManager != null) {
                    // Read right after registering, so it can be null until a fix has been
                    // recorded; the caller then shows its location toast.
                    lastLocation = locationManager
                            .getLastKnownLocation(provider);
                    Log.e(TAG + ",CheckIn NetworkEnable", String.valueOf(lastLocation));
                }
            }
            return lastLocation;
        }
        return lastLocation;
    }

}
