/*
 * Home screen that restores the saved session from the local database, connects the main buttons
 * to their click listeners, requests runtime permissions and sends form-encoded POST commands to
 * one server endpoint. onCreate reads the stored token and auth, then asks the server for the
 * profile. Each onResume checks the local store for opened-lock records: if there are any, they
 * are uploaded with Update_Usage, and a successful upload deletes them and refetches the profile;
 * if there are none, the profile is refetched directly. Each network call builds its own Volley
 * queue and stops it once its single request has finished.
 */
package in.co.norvivia.ilock_key.base_app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.client.common.core.login.PermissionRequester;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import in.co.norvivia.ilock_key.R;
import in.co.norvivia.ilock_key.app.AppController;
import app.db.DatabaseHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseMainActivity extends AppCompatActivity {

    public Button otpButton, autoButton, listButton;
    public static final String TAG = BaseMainActivity.class.getSimpleName();
    public ImageView logoutButton;
    public ImageView syncButton;
    /**
     * Session token copied from the stored user row in onCreate; it stays empty when no row exists
     * and is sent as the token field of every request.
     */
    public String token = "";
    /**
     * Set from the stored row in onCreate and replaced by the auth value of each successful
     * profile reply.
     */
    public String auth;
    /**
     * Holds the stored loginpin while a profile reply is saved, so the rewritten user row keeps
     * the existing pin.
     */
    public String loginPin = "";
    public DatabaseHelper localStore;
    public PermissionRequester permissionRequester;
    public TextView versionText;
    /**
     * Static, so the two-press window survives the activity being recreated; it starts at 0, so
     * the first press always shows the toast.
     */
    public static long lastBackPressTime;
    /**
     * Last batch of opened-lock records loaded in onResume and handed to sendUsageUpdate; null
     * until a batch is found.
     */
    public JSONArray openedLockDetails=null;

    /**
     * Exiting needs two presses within 2000 ms. Example: a press at t=10000 stores the stamp; a
     * press at 11500 sees 12000 > 11500 and exits, while a press at 12500 only shows the toast
     * again.
     */
    @Override
    public void onBackPressed() {
        // Second press within two seconds
        if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
            // Finish all activities of this task
            finishAffinity();
            SyncClickListener.onExit();
        } else {
            // Inform the user that the back has to be pressed again for Quit
            Toast.makeText(this, "Press Once Again to Exit!", Toast.LENGTH_SHORT).show();
        }
        // Updated on every press, including the one that exits, so each press starts a new
        // two-second window.
        lastBackPressTime = System.currentTimeMillis();
    }

    /**
     * Posts View_Profile with the given token. A reply of type "S" is saved into the local user
     * row and updates the auth field. The activity argument only controls feedback: "sync" shows a
     * success toast, while "" and "pushopenedornot" finish silently.
     */
    public final void fetchProfile(String token, final String activity) {
        StringRequest strReq = new StringRequest(Request.Method.POST, "http://app.vendor.example/api/Open/Index.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Log.d(TAG, "req_View_Profile Response");

                try {
                    JSONObject jObj = new JSONObject(response);
                    // Any type other than exactly "S" takes the error branch, which shows the
                    // server's message.
                    String type = jObj.getString("type");

                    // Successful response
                    if (type.equals("S")) {

                        // The profile arrives as JSON text inside data and is parsed a second
                        // time; if any key below is missing, getString throws, the catch shows a
                        // Json error toast and the store is left untouched.
                        String dataResponse = jObj.getString("data");
                        JSONObject profile = new JSONObject(dataResponse);


                        String l_status = profile.getString("l_status");

                        String auth = profile.getString("auth");
                        String from = profile.getString("from");
                        String to = profile.getString("to");
                        String name = profile.getString("name");
                        String mobile_no = profile.getString("mobile_no");


                        JSONArray imei = profile.getJSONArray("imei");

                        // login and message come from the top-level reply, not from the profile
                        // object.
                        String login = jObj.getString("login");
                        String message = jObj.getString("message");

                        if (!message.equals("")) {
                            Toast.makeText(BaseMainActivity.this, message, Toast.LENGTH_LONG).show();
                        }

                        DatabaseHelper profileStore = new DatabaseHelper(getApplicationContext());

                        // Read before the insert so the new row carries the stored loginpin; with
                        // no stored row, loginPin keeps its current value, which is empty by
                        // default.
                        HashMap<String, String> profileDetails = profileStore.getInsertUserData();
                        if (profileDetails.size() > 0) {
                            loginPin = profileDetails.get("loginpin");
                            Log.i(TAG, "DBAccess");
                        }


                        profileStore.insertUserData(token, l_status, auth, from, to, name, imei, login, mobile_no, loginPin);


                        // Qualified with the class name because the local auth variable shadows
                        // the field.
                        BaseMainActivity.this.auth = auth;


                        // Only the sync trigger gets a success toast; every other caller returns
                        // here after the data is saved.
                        if(!activity.equals("sync"))
                        {
                            return;
                        }
                        Toast.makeText(BaseMainActivity.this, "Sync Successful", Toast.LENGTH_LONG).show();

                    } else {
                        // Error response. Get the error message
                        String errorMsg = jObj.getString("message");
                        Toast.makeText(BaseMainActivity.this, "Error: " + errorMsg, Toast.LENGTH_LONG).show();

                    }
                } catch (Exception e) {
                    // JSON error
                    e.printStackTrace();
                    Toast.makeText(BaseMainActivity.this, "Json error: " + e.toString(), Toast.LENGTH_LONG).show();

                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "volley Error: " + error.getMessage());

                if (error instanceof NetworkError) {
                } else if (error instanceof ServerError) {
                } else if (error instanceof AuthFailureError) {
                } else if (error instanceof TimeoutError) {
                }

                Toast.makeText(BaseMainActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }) {

            /**
             * Passing the request parameters
             */

            @Override
            public Map<String, String> getParams() {
                // Built lazily when Volley creates the body; token is the method argument captured
                // at call time, not the field.
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("token", token);
                params.put("cmd", "View_Profile");
                return params;
            }

        };
        // 75 s timeout, one retry and a backoff multiplier of 1.0; the retry's timeout grows to
        // 75000 + 75000 × 1.0 = 150000 ms, so a silent server can take about 225 s before the
        // error listener runs.
        strReq.setRetryPolicy(new DefaultRetryPolicy(75000, 1, 1.0f));
        strReq.setShouldCache(false);
        // The shared app queue's cache entry for this URL is invalidated with full expiry, and
        // this request itself is not cached, so a stored reply is never served.
        AppController.getInstance().getRequestQueue().getCache().invalidate("http://app.vendor.example/api/Open/Index.php", true);

        // Adding request to request queue
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        // The fresh queue's cache is emptied before the request is added.
        requestQueue.getCache().clear();
        requestQueue.add(strReq);
        // Runs when the single request finishes, whether it succeeded or failed, and shuts this
        // per-call queue down.
        RequestQueue.RequestFinishedListener<Object> cancelAllListener = new RequestQueue.RequestFinishedListener<Object>() {
            @Override
            public void onRequestFinished(Request<Object> request) {
                requestQueue.getCache().clear();
                // The queue carries only this request: its dispatcher threads end with it.
                requestQueue.stop();
            }
        };
        requestQueue.addRequestFinishedListener(cancelAllListener);
    }

    /**
     * Uploads opened-lock records as the data field of an Update_Usage POST. On type "S" it
     * deletes the local records and refetches the profile with the silent "pushopenedornot" tag.
     * Any other type shows the server message and keeps the records, so the next onResume sends
     * them again. Network errors go to PushHistoryErrorListener.INSTANCE.
     */
    public void sendUsageUpdate(final JSONArray openJSONArray) {
        Log.e(TAG + "-  pushopenedornot", String.valueOf(openJSONArray));

        try {


            Log.e(TAG + ",URL", "http://app.vendor.example/api/Open/Index.php");
            StringRequest strReq = new StringRequest(Request.Method.POST, "http://app.vendor.example/api/Open/Index.php", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    Log.i(TAG, " push_history: " + response.toString());

                    try {
                        JSONObject jObj = new JSONObject(response);
                        String type = jObj.getString("type");

                        if (type.equals("S")) {
                            // The records are deleted before the refetch, so a batch the server
                            // has accepted is not offered again on the next resume.
                            localStore.deleteOpenedOrNot();
                            fetchProfile(token, "pushopenedornot");


                            String message = jObj.getString("message");
                            Log.e(TAG + "-  pushopenedornot m", message);



                        } else {
                            String message = jObj.getString("message");
                            Log.e(TAG + "-  pushopenedornot Er", message);

                            Toast.makeText(BaseMainActivity.this, message, Toast.LENGTH_SHORT).show();

                        }
                    } catch (Exception e) {
                        // JSON error
                        e.printStackTrace();
                        Log.e(TAG + " Exception push_history", e.toString());
                        Toast.makeText(BaseMainActivity.this, e.toString(), Toast.LENGTH_SHORT).show();

                    }

                }
            }, PushHistoryErrorListener.INSTANCE) {

                /**
                 * Passing the request parameters
                 */
                @Override
                public Map<String, String> getParams() {
                    HashMap<String, String> params = new HashMap<String, String>();
                    // The array is serialised when Volley builds the body, not when
                    // sendUsageUpdate is called.
                    params.put("data", openJSONArray.toString());
                    params.put("token", token);
                    params.put("cmd", "Update_Usage");
                    return params;
                }

            };
            // Same timeout and retry settings as fetchProfile.
            strReq.setRetryPolicy(new DefaultRetryPolicy(75000, 1, 1.0f));
            strReq.setShouldCache(false);
            AppController.getInstance().getRequestQueue().getCache().invalidate("http://app.vendor.example/api/Open/Index.php", true);

            // Adding request to request queue
            RequestQueue requestQueue = Volley.newRequestQueue(this);

            requestQueue.add(strReq);
            RequestQueue.RequestFinishedListener<Object> cancelAllListener = new RequestQueue.RequestFinishedListener<Object>() {
                @Override
                public void onRequestFinished(Request<Object> request) {
                    requestQueue.getCache().clear();
                    // The queue carries only this request: its dispatcher threads end with it.
                    requestQueue.stop();
                }
            };
            requestQueue.addRequestFinishedListener(cancelAllListener);
        } catch (Exception e) {
            // Only failures while building or queuing the request reach this catch; reply errors
            // are handled in the listeners above.
            Log.e(TAG + " Exception push_his fca", String.valueOf(e));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 1000 with RESULT_OK reads the result extra.
        if (requestCode == 1000) {
            if (resultCode == Activity.RESULT_OK) {

                String result = data.getStringExtra("result");
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_base_main);
        // All the setup sits in one try, so a failure such as a missing view stops the rest,
        // including the profile fetch, and is only logged.
        try {
            // SqLite database handler
            localStore = new DatabaseHelper(this);

            // With no stored user row, token stays empty and the fetch at the end still runs with
            // it.
            HashMap<String, String> userData = localStore.getInsertUserData();
            if (userData.size() > 0) {
                token = userData.get("token");

                String l_status = userData.get("l_status");


                auth = userData.get("auth");

                String imei = userData.get("imei");

                try {
                    // The stored imei value is parsed as a JSON array; text that does not parse
                    // only prints a stack trace, and setup continues.
                    JSONArray jsonArray = new JSONArray(imei);
                    JSONObject object = new JSONObject();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        object = jsonArray.getJSONObject(i);
                    }
                    Log.i(TAG, "DBAccess");

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            final String version = "17";
            versionText = (TextView) findViewById(R.id.vodetxt);
            versionText.setText("V : " + version);


            otpButton = (Button) findViewById(R.id.btn_otp);
            autoButton = (Button) findViewById(R.id.btn_auto);
            listButton = (Button) findViewById(R.id.btn_list);
            logoutButton = (ImageView) findViewById(R.id.btn_logout);

            syncButton = (ImageView) findViewById(R.id.btn_sync);
            // Each listener receives this activity and reaches its public fields through it.
            syncButton.setOnClickListener(new SyncClickListener(this));
            otpButton.setOnClickListener(new OtpCaptureClickListener(this));
            autoButton.setOnClickListener(new AutoCaptureClickListener(this));
            listButton.setOnClickListener(new OpenDevicesClickListener(this));
            logoutButton.setOnClickListener(new LogoutClickListener(this));



            // Runtime permissions are requested only on API 22 and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                permissionRequester = new PermissionRequester() {
                    @Override
                    public List<String> getPermissions() {
                        List<String> permissionsList = new ArrayList<>();
                        permissionsList.add(Manifest.permission.INTERNET);
                        permissionsList.add(Manifest.permission.CAMERA);
                        permissionsList.add(Manifest.permission.BLUETOOTH);
                        permissionsList.add(Manifest.permission.BLUETOOTH_ADMIN);
                        permissionsList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                        permissionsList.add(Manifest.permission.ACCESS_FINE_LOCATION);
                        permissionsList.add(Manifest.permission.VIBRATE);
                        // FOREGROUND_SERVICE exists from API 28, so it is added only there.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                            permissionsList.add(Manifest.permission.FOREGROUND_SERVICE);
                        // The superclass result is discarded; the list built here is what gets
                        // returned.
                        super.getPermissions();
                        return permissionsList;
                    }
                };
                permissionRequester.requestMissing(this);
            }


            Log.e(TAG + ",create", String.valueOf(0));
            // First profile fetch with the stored token; the empty tag means no success toast is
            // shown.
            fetchProfile(token, "");


        } catch (Exception e) {
            Log.e(TAG + ",create", e.toString());
        }
    }

    /**
     * onResume also follows onCreate, so a first launch with no pending records sends two
     * View_Profile requests.
     */
    @Override
    public void onResume() {
        try {
            // A new helper replaces the one created in onCreate.
            localStore = new DatabaseHelper(this);
         HashMap<String, String>  openedLocks = localStore.getOpenedLockDetails();
          SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        String formattedDate = sdf.format(new Date());
        if (openedLocks.size() > 0) {
            String openedLockJson = openedLocks.get("openedlockdetails");

            // The stored value is JSON array text; if it fails to parse, both the upload and the
            // profile fetch are skipped and only a stack trace is printed.
            openedLockDetails = new JSONArray(openedLockJson);

            sendUsageUpdate(openedLockDetails);

            Log.e(TAG,"  instertopenedlock "+ openedLockDetails);
        } else  fetchProfile(token, "");


        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Called after the work, and still reached after a JSON failure, because the catch lets
        // execution continue.
        super.onResume();
    }
}
