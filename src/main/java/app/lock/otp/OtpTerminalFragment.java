/*
 * Runs a Bluetooth serial session with one lock. It binds a SerialService and, once connected,
 * sends an AES-encrypted handshake built from the lock number, the lock id and the mobile number.
 * Replies arrive framed by two-byte markers and are decrypted; numeric replies are split into
 * state, battery and id by handleLockState, and text replies report the result of the open command
 * sent by the button. Permission comes from a JSON list of lock ids in the local user database,
 * read in onCreate and again in onConnected. aesKey, headerBytes and trailerBytes are set in
 * onCreate and must exist before encryptCommand or onDataReceived runs.
 */
package app.lock.otp;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.Fragment;

import app.db.DatabaseHelper;
import app.lock.BusEvent;
import app.lock.ble.SerialConnector;
import app.lock.ble.SerialListener;

import com.bumptech.glide.Glide;
import com.google.common.primitives.Bytes;

import in.co.norvivia.ilock_key.R;
import in.co.norvivia.ilock_key.ble.SerialService;
import in.co.norvivia.ilock_key.util.AppGradientTextView;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OtpTerminalFragment extends Fragment implements ServiceConnection, SerialListener {
    public static final String TAG = OtpTerminalFragment.class.getSimpleName();
    public LinearLayout llloading;
    public AppGradientTextView statusText, lockid, lockstate, lockbattery, connected, txtcounter;
    public ImageView topimg;
    /**
     * Static, so a denial set by one instance stays visible to any later instance in the same
     * process; this class only ever sets it to true.
     */
    public static boolean access_denied = false;

    /**
     * sendCommand writes only in True, disconnect puts the state back to False, and onDestroy
     * calls disconnect only when the state is not False.
     */
    public enum Connected {False, Pending, True}

    public String deviceAddress = "";
    public SerialService service;
    public View rootView;
    public Activity activity;

    public TextView receiveText;
    public Button btn_listen, sendOpenButton;
    public SerialConnector bleWriter;
    /**
     * Makes sure the connect runnable is posted once. Either onResume or onServiceConnected posts
     * it, whichever first sees both a bound service and a resumed fragment.
     */
    public boolean initialStart = true;
    public Connected connectionState = Connected.False;
    /**
     * aesKey is hexPassword padded to a multiple of 16 bytes. dataBytes and encryptedPacket hold
     * the most recent command, and encryptCommand returns the encryptedPacket field.
     */
    public byte[] hexPassword, dataBytes, encryptedPacket, aesKey;
    public int keyLength, dataLength;

    /**
     * ilockid keeps only the id part of the argument, loc_number its suffix after '-' or '_', and
     * remote_password the password stored for that id in the user's JSON list.
     */
    public String ilockid = "", mobile = "", activity_from = "", remote_password = "";
    public DatabaseHelper dbHelper;

    /**
     * The toast text disconnect shows. The two permission messages are kept as they are, and any
     * other value is replaced by "BLE Disconnected...".
     */
    public String msg_disabled = "";
    public boolean no_permission = false;

    public String loc_number = "";

    public Toast toast;

    /**
     * verifyHandler carries the delayed handshake from onConnected, and onDestroy clears it so the
     * handshake cannot run after the fragment is gone.
     */
    public Handler receiveHandler = new Handler(), verifyHandler = new Handler();

    public int count = 0;

    public int plus_timer = 1;
    /**
     * The loc_number digits read as hexadecimal. Both the handshake and handleLockState use it as
     * an additive offset.
     */
    public long lockCode = 0;
    /**
     * Shared by onConnectionFailed and onConnectionLost and only ever incremented, so the two
     * allow three retries in total between them.
     */
    public int retryCount = 0;

    public String dist = "", locktype = "", text1_str = "";
    // frame markers put before and after every encrypted packet
    public byte[] headerBytes = new byte[2], trailerBytes = new byte[2];

    @Override
    public void onAttach(@NonNull Activity activity) {
        // The activity is kept in a field because onCreate and every later callback use it.
        // Binding with BIND_AUTO_CREATE makes onServiceConnected arrive asynchronously.
        super.onAttach(activity);
        this.activity = activity;
        activity.bindService(new Intent(this.activity, SerialService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance survives configuration changes, which is why onStop keeps the
        // service attached while the activity is changing configurations.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The arguments must include "deviceaddress", "ilockid" and "ActivityFrom"; if ilockid is
        // missing, the replaceAll below throws.
        deviceAddress = getArguments().getString("deviceaddress");
        ilockid = getArguments().getString("ilockid");
        activity_from = getArguments().getString("ActivityFrom");

        // Every "IL" is removed, then the id is split at '-' or '_'. For example, "IL1234-0A1B"
        // gives ilockid "1234" and loc_number "0A1B".
        ilockid = ilockid.replaceAll("IL", "");
        Pattern pattern = Pattern.compile("-");
        if (pattern.matcher(ilockid).find()) {
            String[] first_ilockid = ilockid.split("-");
            ilockid = first_ilockid[0];
            loc_number = first_ilockid[1];
        }
        Pattern pattern1 = Pattern.compile("_");
        if (pattern1.matcher(ilockid).find()) {
            String[] last_ilockid = ilockid.split("_");
            ilockid = last_ilockid[0];
            loc_number = last_ilockid[1];
        }
        hexPassword = hexToBytes("00C5EABE8D716FE24A92FDE936509066");
        // the key mixes the lock number characters into a fixed hex pattern
        hexPassword = hexToBytes("2D0" + loc_number.charAt(1) + "49536F0" + loc_number.charAt(0) + "060" + loc_number.charAt(3) + "216B0" + loc_number.charAt(2) + "6963454CFA");
        // The hex pattern has 32 digits, so the key is 16 bytes and keyLength is 16. The four
        // loc_number characters must exist and be hex digits, or charAt or the hex parse fails.
        keyLength = (int) Math.ceil(hexPassword.length/16f) * 16;
        aesKey = Arrays.copyOf(hexPassword,keyLength);

        Log.e(TAG + " encrypt ", ",TOTALKEYLENGTH=" + keyLength);

        // encryptCommand wraps every packet in these markers, and onDataReceived looks for them to
        // cut them off before decrypting.
        headerBytes[0] = 0x7E; //~
        headerBytes[1] = 0x7F;
        trailerBytes[0] = 0x7A;
        trailerBytes[1] = 0x7B;
        Log.e(TAG + " encrypt ", ",first2byte=" + toDecimalString(headerBytes) + " ,lase2byte=" + toDecimalString(trailerBytes));

        // The "imei" column holds a JSON array of objects, each with "imei" and "password", and
        // these list the locks this user may open.
        dbHelper = new DatabaseHelper(activity);
        HashMap<String, String> user = dbHelper.getInsertUserData();
        if (user.size() > 0) {
            String token = user.get("token");
            String lock_status = user.get("l_status");
            mobile = user.get("mobile");
            String imei = user.get("imei");

            try {
                JSONArray result = new JSONArray(imei);
                // hasImei is a substring test on the serialized array. The loop then takes the
                // password from each entry whose id matches, so the last match wins.
                if (hasImei(result, ilockid)) {
                    JSONObject object = new JSONObject();
                    for (int k = 0; k < result.length(); k++) {
                        object = result.getJSONObject(k);
                        String imei_k = object.getString("imei");
                        if (imei_k.equals(ilockid)) {
                            remote_password = object.getString("password");
                            Log.i(TAG, " DBAccess imei pass" + imei_k);
                        }
                    }
                }else{
                    // onCreateView runs after onCreate, so these views are normally still null
                    // here. The denial reaches the user through msg_disabled and the flags, not
                    // through this text.
                    if (statusText != null) {
                        statusText.setText("You Don't Have Permission!");
                    }
                    if (connected != null) {
                        connected.setText("You Don't Have Permission!");
                    }
                    if (sendOpenButton != null) {
                        sendOpenButton.setEnabled(false);
                    }
                    msg_disabled = "You Don't Have Permission!";
                    access_denied = true;
                    no_permission = true;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                        }
                    }, 1000);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Exceptions are swallowed so that super.onDestroy always runs, even if the service or
            // connector has already gone.
            if (connectionState != Connected.False)
                disconnect();
            activity.stopService(new Intent(activity, SerialService.class));
            verifyHandler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // If the binding hasn't delivered the service yet, starting it keeps it running, and
        // onServiceConnected will supply it later.
        if (service != null)
            service.attach(this);
        else
            activity.startService(new Intent(activity, SerialService.class));
    }

    @Override
    public void onStop() {
        // The service is kept attached during a configuration change because the retained fragment
        // continues the same session.
        if (service != null && !activity.isChangingConfigurations())
            service.detach();
        super.onStop();
    }

    @Override
    public void onDetach() {
        try {
            // unbindService throws when no binding is active. That exception is ignored so that
            // detaching still completes.
            activity.unbindService(this);
        } catch (Exception e) {
        }
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Together with onServiceConnected, this covers both orders in which the binding and
        // onResume can happen. Whichever arrives second posts the connect runnable.
        if (initialStart && service != null) {
            initialStart = false;
            activity.runOnUiThread(new OtpConnectRunnable(this));
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = ((SerialService.LocalBinder) binder).getService();
        // If the fragment isn't resumed yet, onResume posts the connect runnable later using this
        // service.
        if (initialStart && isResumed()) {
            initialStart = false;
            activity.runOnUiThread(new OtpConnectRunnable(this));
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // With service null, onStart starts the service again, and disconnect skips the service
        // disconnect.
        service = null;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The text area collects status lines from appendStatus and scrolls through the movement
        // method.
        rootView = inflater.inflate(R.layout.otp_fragment_terminal, container, false);
        receiveText = rootView.findViewById(R.id.receive_text);
        receiveText.setTextColor(getResources().getColor(R.color.colorRecieveText));
        receiveText.setMovementMethod(ScrollingMovementMethod.getInstance());
        llloading = rootView.findViewById(R.id.loadings);
        // The loading overlay stays up until handleLockState confirms the lock id.
        llloading.setVisibility(View.VISIBLE);
        statusText = rootView.findViewById(R.id.texts);
        TextView app_name = rootView.findViewById(R.id.appname);
        app_name.setText(MessageFormat.format("ILock-{0}", activity_from));
        lockid = rootView.findViewById(R.id.lockidtxt);
        lockstate = rootView.findViewById(R.id.lockstatustxt);
        lockbattery = rootView.findViewById(R.id.lockbatterytxt);
        topimg = rootView.findViewById(R.id.toplogo);
        connected = rootView.findViewById(R.id.lockconnectedtxt);
        btn_listen = rootView.findViewById(R.id.btn_accessreq);
        btn_listen.setVisibility(View.GONE);
        txtcounter = rootView.findViewById(R.id.txtcounter);
        txtcounter.setVisibility(View.GONE);

        AppCompatImageButton imgBack = rootView.findViewById(R.id.topback);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button tears the session down. disconnect also finishes the activity
                // after its delay.
                disconnect();
            }
        });
        TextView lockId = rootView.findViewById(R.id.ilockid);
        if (!ilockid.equals("")) {
            lockId.setText(MessageFormat.format("ILock ID - {0}", ilockid));
        } else {
            lockId.setVisibility(View.GONE);
        }
        TextView sendText = rootView.findViewById(R.id.send_text);
        sendOpenButton = rootView.findViewById(R.id.btn_sendopen);
        sendOpenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The open command carries remote_password, which is loaded in onCreate and
                    // reloaded in onConnected. sendCommand drops it with a toast unless the state
                    // is True.
                    String cmd = "ILOPEN*527#OL," + remote_password + "#";
                    sendCommand(OtpTerminalFragment.this, cmd);
                    // The button is disabled after one press. Only handleLockState enables it
                    // again, when it sees a closed lock.
                    if (sendOpenButton != null && sendOpenButton.isEnabled()) {
                        sendOpenButton.setEnabled(false);
                    }
                } catch (Exception e) {
                }
            }
        });
        btn_listen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // These are placeholder values shown until handleLockState writes the lock's real id,
        // state and battery.
        lockid.setText("ILockid- " + ilockid);
        lockstate.setText("State- Close");
        lockbattery.setText("Battery- 93 %");

        return rootView;
    }

    public void disconnect() {
        try {
            connectionState = Connected.False;
            // A permission message keeps its text and sets no_permission. Any other disconnect
            // reports a plain BLE disconnect, and access is denied in both cases.
            if (msg_disabled.equals("You Don't Have Permission!") || msg_disabled.equals("Master account disabled the remote password authentication!")) {
                no_permission = true;
                access_denied = true;
            } else {
                access_denied = true;
                msg_disabled = "BLE Disconnected...";
            }
            if (connected != null) {
                connected.setText("BLE Disconnected");
            }
            if (statusText != null) {
                statusText.setText("BLE Disconnected...");
            }
            if (sendOpenButton != null) {
                sendOpenButton.setEnabled(false);
            }
            // Both the service and the connector are told to disconnect. bleWriter is cleared so
            // later writes cannot use a closed connector.
            if (service != null)
                service.disconnect();

            if (bleWriter != null) {
                bleWriter.disconnect();
                bleWriter = null;
            }

            access_denied = true;
            // After three seconds, the message is shown near the top of the screen,
            // OtpCountdownTimer runs for 1800 ms in 200 ms ticks, and the hosting activity
            // finishes. Each call to disconnect schedules its own finish.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        if (receiveHandler.hasCallbacks(null)) {
                            receiveHandler.removeCallbacks(null);
                        }
                    } else {
                        receiveHandler.removeCallbacks(null);
                    }
                    toast = Toast.makeText(activity, msg_disabled, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP, 0, 200);
                    CountDownTimer timer = new OtpCountdownTimer(OtpTerminalFragment.this, 1800, 200L);
                    toast.show();
                    timer.start();

                    if (activity != null) {
                        activity.finish();
                    }
                }
            }, 3000);

            if (llloading != null && llloading.getVisibility() == View.VISIBLE) {

            }

        } catch (Exception ex) {
            Log.e(TAG, "  disconnect " + ex.toString());
        }
    }

    public static void sendCommand(OtpTerminalFragment fragment, String str) {
        // Only a True state sends anything, so a command sent before the handshake's connection
        // callback is rejected with a toast.
        if (fragment.connectionState != Connected.True) {
            Toast.makeText(fragment.activity, "not connected", Toast.LENGTH_SHORT).show();
        } else {

            try {
                byte[] encPacket = fragment.encryptCommand(str);

                Log.e(TAG + " encrypt " , ",encryptedStringwith ~! =" + Arrays.toString(encPacket));

                // A write or encryption failure is passed to onConnectionLost, which retries only
                // for messages "133" and "8".
                fragment.bleWriter.write(encPacket);
                Log.e(TAG + "Send ", ", byte=" + fragment.toDecimalString(encPacket));
            } catch (Exception e) {
                fragment.onConnectionLost(e);
            }
        }
    }

    /**
     * Signed byte values are joined with no separator, for example {126, 127, -1} gives
     * "126127-1". The result is for logs and cannot be parsed back.
     */
    public final StringBuilder toDecimalString(byte[] bytes) {
        StringBuilder digits = new StringBuilder();
        for (byte anotherByte : bytes) {
            digits.append(anotherByte);
        }
        return digits;
    }


    public static void retryConnect(OtpTerminalFragment fragment) {
        try {
            // The connect runnable is posted 500 ms later on the calling thread's looper. The
            // failure handlers call this on the UI thread.
            new Handler().postDelayed(new OtpBluetoothConnectRunnable(fragment), 500);
        } catch (Exception ex) {
            fragment.onConnectionFailed(ex);
        }

    }

    @Override
    public void onConnected() {
        // connectionState becomes True here, so sendCommand is usable before the delayed handshake
        // has been verified.
        appendStatus("connected");

        connectionState = Connected.True;

        if (connected != null) {
            connected.setText("BLE Connected");
        }

        if (statusText != null) {
            statusText.setText("BLE Connected...");
        }
        dbHelper = new DatabaseHelper(activity);
        HashMap<String, String> user = dbHelper.getInsertUserData();
        if (user.size() > 0) {
            String token = user.get("token");
            String lock_status = user.get("l_status");
            mobile = user.get("mobile");
            String imei = user.get("imei");

            try {
                // The permission check repeats on every connect, so an entry removed after a
                // one-time open makes the next connect end with "You Don't Have Permission!".
                JSONArray result = new JSONArray(imei);
                if (hasImei(result, ilockid)) {
                    JSONObject object = new JSONObject();
                    for (int k = 0; k < result.length(); k++) {
                        object = result.getJSONObject(k);
                        String imei_k = object.getString("imei");
                        if (imei_k.equals(ilockid)) {
                            remote_password = object.getString("password");
                            // An empty or "null" password means the master account turned off
                            // remote passwords. The session is then marked denied and disconnected
                            // three seconds later.
                            if (remote_password.equals("") || remote_password == null || remote_password.equals("null")) {
                                if (statusText != null) {
                                    statusText.setText("Master account disabled the remote password authentication");
                                }
                                if (connected != null) {
                                    connected.setText("Master account disabled the remote password authentication");
                                }
                                if (sendOpenButton != null) {
                                    sendOpenButton.setEnabled(false);
                                }
                                access_denied = true;
                                no_permission = true;
                                msg_disabled = "Master account disabled the remote password authentication!";
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        disconnect();
                                    }
                                }, 3000);
                            }

                            Log.i(TAG, " DBAccess imei pass" + imei_k);
                        }
                    }
                } else {
                    if (statusText != null) {
                        statusText.setText("You Don't Have Permission!");
                    }
                    if (connected != null) {
                        connected.setText("You Don't Have Permission!");
                    }
                    if (sendOpenButton != null) {
                        sendOpenButton.setEnabled(false);
                    }
                    no_permission = true;
                    access_denied = true;
                    msg_disabled = "You Don't Have Permission!";
                    // With no entry for this lock id, disconnect runs three seconds later and
                    // keeps the permission message as its toast.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            disconnect();
                        }
                    }, 3000);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The handshake is sent four seconds after connecting. It is skipped when a permission
        // check has set both flags.
        verifyHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (no_permission && access_denied) {
                    return;
                }
                try {
                    if (statusText != null) {
                        statusText.setText("Verifying Connection...");
                    }
                    String mobile_string;
                    // The mobile number comes from the user row; if that is empty, it comes from
                    // the login row. An empty number fails to parse below.
                    if (!mobile.equals("")) {
                        mobile_string = mobile;
                    } else {
                        dbHelper = new DatabaseHelper(activity);
                        HashMap<String, String> user_set = dbHelper.getLoginUser();
                        if (user_set.size() > 0) {
                            mobile_string = user_set.get("mobile");
                            mobile = mobile_string;
                        } else {
                            mobile_string = "";
                        }
                    }


                    // Colons are removed and the lock number is read as hex. For example, with
                    // loc_number "0A1B" (2587), mobile "9000000000" and ilockid "1234", mobileCode
                    // is "9000002587", and the sent text is "~38219000002587!".
                    lockCode = Long.parseLong(loc_number.replaceAll(":", ""), 16);
                    String mobileCode = String.valueOf(Long.parseLong(mobile_string.trim()) + lockCode);
                    String handshake = String.valueOf((lockCode + Long.parseLong(ilockid.trim()))) + mobileCode;
                    String str = "~" + handshake + "!";

                    encryptedPacket = encryptCommand(str);

                    Log.e(TAG + " encrypt " , ",encryptedString=" + toDecimalString(encryptedPacket));

                    SpannableStringBuilder spn = new SpannableStringBuilder(toDecimalString(encryptedPacket));
                    spn.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.informationPrimaryDark)), 0, spn.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    receiveText.append(spn);

                    // bleWriter must already be set by the connect runnable; if it is null, the
                    // catch only logs.
                    bleWriter.write(encryptedPacket);
                } catch (Exception ex) {

                    Log.e(TAG + "converterror", ex.toString());
                    // A NumberFormatException from a non-numeric mobile number, lock id or lock
                    // number counts as a connection failure, which ends in disconnect.
                    if (ex instanceof NumberFormatException)
                        onConnectionFailed(ex);
                }
            }
        }, 4000);
    }

    @Override
    public void onDataReceived(byte[] data) {
        byte[] dataEnc = data;
        String decryptedString = null;
        try {
            appendStatus("receive data= " + toDecimalString(data));

            // The markers are searched for anywhere in the array but are always removed as the
            // first two and last two bytes. For example, a 20-byte framed packet leaves 16 bytes
            // to decrypt.
            if ( ((Bytes.indexOf(data,headerBytes))!= -1) || ((Bytes.indexOf(data,trailerBytes))!= -1) ) {

                if ( ((Bytes.indexOf(data,headerBytes))!= -1)  &&  ((Bytes.indexOf(data,trailerBytes))!= -1) ) {
                    dataEnc = (Arrays.copyOfRange(data,2,data.length-2));
                    Log.e(TAG + " encrypt ", ",filteredByteArray~!=" + (toDecimalString(dataEnc)));

                }else{
                    if ((Bytes.indexOf(data,headerBytes))!= -1) {
                        dataEnc = (Arrays.copyOfRange(data, 2, data.length));
                        Log.e(TAG + " encrypt ", ",filteredByteArray~!=" + (toDecimalString(dataEnc)));
                    }
                    if ((Bytes.indexOf(data,trailerBytes))!= -1) {
                        dataEnc = (Arrays.copyOfRange(dataEnc, 0, dataEnc.length-2));
                        Log.e(TAG + " encrypt ", ",filteredByteArray~!=" + (toDecimalString(dataEnc)));
                    }
                }
                Log.e(TAG + " encrypt " , ",Bytes.indexOf(resulten, first2byte)=" + Bytes.indexOf(encryptedPacket,headerBytes) + " ,Bytes.indexOf(resulten, lase2byte)=" + Bytes.indexOf(encryptedPacket,trailerBytes));

            }

            byte[] digestOfPassword = aesKey;
            Arrays.copyOf(digestOfPassword, 16);

            SecretKeySpec key = new SecretKeySpec(digestOfPassword, "AES");

            // With NoPadding, dataEnc must be a multiple of 16 bytes. Otherwise doFinal throws,
            // and the catch drops the reply without reaching the reply handling.
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key);

            byte[] decryptedData = cipher.doFinal(dataEnc);
            appendStatus("decData= " + toDecimalString(decryptedData));

            // strip the zero padding added before encryption
            String result1 = new String(decryptedData, StandardCharsets.ISO_8859_1);
            // ISO-8859-1 maps each byte to one char and back, so only runs of four or more NUL
            // bytes (the sender's zero padding) are removed. Shorter runs and all other bytes pass
            // through unchanged.
            Pattern pattern = Pattern.compile("\\x00{4,}");
            Matcher matcher = pattern.matcher(result1);
            byte[] result = matcher.replaceAll("").getBytes(StandardCharsets.ISO_8859_1);
            Log.e(TAG + " encrypt ", "decryptedString=" + toDecimalString(result));

            String decryptedDatahex = bytesToHex(result);
            appendStatus("decData bytesToHex= " + decryptedDatahex);


            // Each hex pair becomes the char with the same 0–255 value, for example "7E" becomes
            // '~', so the text matches the ISO-8859-1 reading of the result bytes.
            String hex = decryptedDatahex;
            StringBuilder output = new StringBuilder();
            for (int i = 0; i < hex.length(); i+=2) {
                String str = hex.substring(i, i+2);
                output.append((char)Integer.parseInt(str, 16));
            }
            decryptedString = output.toString();
            appendStatus("decData HexToString= " + decryptedString);

            Log.e(TAG + " encrypt ", ",decryptedHEX=" + decryptedDatahex + ",decryptedString=" + decryptedString);

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG + " encrypt ", "decryptedCatch=" + e.toString());
            return;
        }

        // The markers '~' and '!' and all plain spaces are removed, so "~10933821!" becomes
        // "10933821".
        String resultByte = decryptedString.replaceAll("~", "").replaceAll("!", "").trim().replaceAll(" ", "");

        resultByte.replaceAll("\\s+", " ");

        // Under 19 digits always fits in a long, so such replies are parsed as status numbers.
        // Empty, longer or non-numeric replies are handled as text below.
        if (resultByte.isEmpty() || resultByte.length() >= 19 || !TextUtils.isDigitsOnly(resultByte)) {
            String dataString = new String(data);

            receiveText.append(dataString);
            // The checks run in order, so a reply that matches an earlier test never reaches a
            // later one. Replies that match none are only logged.
            if (resultByte.contains("*527#OL;OpenLock;OK")) {
                lockstate.setText("State- Open");
                if (sendOpenButton != null) {
                    sendOpenButton.setEnabled(false);
                }
                Glide.with(activity).load(getResources().getDrawable(R.drawable.open)).into(topimg);

                Toast.makeText(activity, "Open Success", Toast.LENGTH_SHORT).show();
                // The open is recorded with a timestamp, and OtpRefreshRunnable runs two seconds
                // later.
                saveOpenedLock(this);
                new Handler().postDelayed(new OtpRefreshRunnable(this), 2000);
                dbHelper = new DatabaseHelper(activity);
                HashMap<String, String> user = dbHelper.getInsertUserData();
                if (user.size() > 0) {
                    String token = user.get("token");
                    String lock_status = user.get("l_status");
                    String remote_auth_type = user.get("auth");
                    String remote_activity = user.get("from");
                    String expiry_date = user.get("to");
                    String mobile_name = user.get("name");
                    String imei = user.get("imei");
                    String login_user = user.get("login");
                    String mobile = user.get("mobile");
                    String remote_otp = user.get("loginpin");
                    // For the "OTP" auth type, the lock's entry is removed from the stored list,
                    // so the user's access to this lock ends after one successful open.
                    if (remote_auth_type.equals("OTP")) {
                        try {
                            JSONArray result = new JSONArray(imei);
                            if (hasImei(result, ilockid)) {
                                JSONObject object = new JSONObject();
                                for (int k = 0; k < result.length(); k++) {
                                    object = result.getJSONObject(k);
                                    String imei_k = object.getString("imei");
                                    if (imei_k.equals(ilockid)) {
                                        // a one time password is dropped after a successful open
                                        result.remove(k);
                                        Log.i(TAG, " DBAccess imei pass" + imei_k);
                                    }
                                }
                                // The whole user row is written back with the shortened list;
                                // every other column keeps the value just read.
                                dbHelper.insertUserData(token, lock_status, remote_auth_type, remote_activity, expiry_date, mobile_name, result, login_user, mobile, remote_otp);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if (resultByte.startsWith("*527#OL;OpenLock;Inv")) {
                Toast.makeText(activity, "Invalid Password", Toast.LENGTH_SHORT).show();
            } else if (resultByte.startsWith("*527#OL;OpenLock;Alr")) {
                lockstate.setText("State- Open");
                Glide.with(activity).load(getResources().getDrawable(R.drawable.open)).into(topimg);
                if (sendOpenButton != null) {
                    sendOpenButton.setEnabled(false);
                }
                Toast.makeText(activity, "Already Opened", Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(
                        new OtpLoadRunnable(this), 1000);
            } else if (resultByte.contains("K,1")) {
                Toast.makeText(activity, "Authorization FAILED... ", Toast.LENGTH_LONG).show();
                new Handler().postDelayed(
                        new OtpReloadRunnable(this), 1000);
            } else if (resultByte.contains("*527#OL;OpenLock;Fail")) {
                lockstate.setText("State- Open Fail");
                if (sendOpenButton != null) {
                    sendOpenButton.setEnabled(false);
                }
                Toast.makeText(activity, "Open Fail", Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(
                        new OtpRefreshDevicesRunnable(this), 1000);
            }
            Log.e(TAG + "-receive,decimal", "Received Data: " + data.toString() + "Received Data String:" + new String(data));
        } else {


            if (statusText != null) {
                statusText.setText("Verifying Connection...");
            }

            // resultByte has been checked to be digits only and shorter than 19 characters, so
            // this parse cannot overflow.
            long received = Long.parseLong(resultByte);

            // lockCode stays 0 when a status reply arrives before the handshake has run, so the
            // offset is computed here from loc_number instead.
            if(lockCode > 0) {
                handleLockState(received,lockCode);
            }else{
                lockCode = Long.parseLong(loc_number.replaceAll(":", ""), 16);
                handleLockState(received,lockCode);
            }
        }
    }

    // the status reply minus the token gives: state digit, three battery digits, then the lock id
    public final void handleLockState(long received, long token) {
        // For example, with token 2587 and received 10933821, value is "10931234": state "1",
        // battery "093" and lock id "1234".
        String value = String.valueOf(received - token);
        String lockState = "";
        String lockIdPart = "";
        String battery = "";
        for (int i = 0; i < value.length(); i++) {
            if (i == 0) {
                lockState = String.valueOf(value.charAt(i));
            } else if (i <= 3) {
                battery = battery + String.valueOf(value.charAt(i));
            } else {
                lockIdPart = lockIdPart + String.valueOf(value.charAt(i));
            }
        }
        String stateText;
        // A first digit of "1" means open. The session then ends one second later, and any other
        // digit counts as closed and enables the open button.
        if (lockState.equals("1")) {
            Toast.makeText(activity, "Already Opened", Toast.LENGTH_SHORT).show();
            Glide.with(activity).load(getResources().getDrawable(R.drawable.open)).into(topimg);
            if (sendOpenButton != null) {
                sendOpenButton.setEnabled(false);
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    disconnect();
                }
            }, 1000);
            stateText = "Open ";
        } else {
            Glide.with(activity).load(getResources().getDrawable(R.drawable.close)).into(topimg);
            if (sendOpenButton != null) {
                sendOpenButton.setEnabled(true);
            }
            stateText = "Close ";
        }
        // The id in the reply must equal the id taken from the arguments. A mismatch fails
        // verification, and the session disconnects one second later.
        if (ilockid.equals(lockIdPart)) {
            appendStatus("ILockid- " + lockIdPart);
            appendStatus("State- " + stateText);
            appendStatus("Battery- " + battery + " %");
            lockid.setText("ILockid- " + lockIdPart);
            lockstate.setText("State- " + stateText);
            lockbattery.setText("Battery- " + battery + " %");
            // The loading overlay is hidden only after a matching id, so the user never sees lock
            // details for an unverified reply.
            llloading.setVisibility(View.GONE);
        } else {
            if (statusText != null) {
                statusText.setText("Verifying Connection Failed...");
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    appendStatus("Access Denied");
                    disconnect();
                }
            }, 1000);
        }
        Log.e(TAG + "-Open_Close,decimal", value + "," + stateText + "," + battery + "%," + lockIdPart);
    }

    public final byte[] hexToBytes(String string) {
        // Every two hex digits make one byte. For example, "7E7F" gives {126, 127}, and "FF" wraps
        // to -1 through the byte cast.
        int len = string.length();
        byte[] data = new byte[len / 2];
        // An odd-length string fills nothing and returns an array of len/2 untouched bytes. A bad
        // digit stops the loop at that pair and leaves the remaining bytes untouched.
        if (len % 2 == 0) {
            try {
                for (int i = 0; i < len; i = i + 2) {
                    StringBuilder strHex = new StringBuilder(2);
                    strHex.append(string.charAt(i));
                    strHex.append(string.charAt(i + 1));
                    int decimal = Integer.parseInt(strHex.toString(), 16);
                    byte bValue = (byte) decimal;
                    data[i / 2] = bValue;
                }
            } catch (Exception ex) {
                System.out.println("### Invalid data, skipping...");
            }

        } else {
            System.out.println(">>>> Invalid data, skipping...");
        }
        return data;
    }

    public static String bytesToHex(byte[] bArray) {
        final char[] hexArray = "0123456789ABCDEF".toCharArray();
        try {
            char[] hexChars = new char[bArray.length * 2];
            int v;
            for (int j = 0; j < bArray.length; j++) {
                // Masking with 0xFF makes negative bytes read as 0–255, so {126, -1} gives "7EFF".
                v = bArray[j] & 0xFF;
                hexChars[j * 2] = hexArray[v >>> 4];
                hexChars[j * 2 + 1] = hexArray[v & 0x0F];
            }
            return new String(hexChars);
        } catch (RuntimeException e) {
            return "";
        }

    }

    public final void appendStatus(String str) {
        // Each call adds one line in the status color to the text area. receiveText must already
        // exist, which is true once onCreateView has run.
        SpannableStringBuilder spn = new SpannableStringBuilder(str + "\n");
        spn.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorStatusText)), 0, spn.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        receiveText.append(spn);
    }

    @Override
    public void onConnectionFailed(Exception ex) {
        // ex.getMessage() is used as the failure code, and "133" or "8" lead to a retry.
        appendStatus("connection failed: " + ex.getMessage());

       Log.e(TAG + " connectionss failed :", ex.getMessage().toString());

        // Only these two codes are retried, up to three times. Other failures, or a fourth one,
        // show the exception and disconnect.
        if (ex.getMessage().equals("133") || ex.getMessage().equals("8")) {
            if (retryCount<3) {
                retryCount++;

                if (connected!= null) {
                    connected.setText("Connection Failed: Retry: " + retryCount);
                }

                if (statusText!= null) {
                    statusText.setText("Connection Failed: Retry: " + retryCount);
                }
                // The two-second wait runs on a background thread so the UI thread never sleeps.
                // retryConnect then adds another 500 ms before reconnecting.
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                retryConnect(OtpTerminalFragment.this);

                            }
                        });
                    }
                };
                thread.start();
                Toast.makeText(activity, "State:" + ex.getMessage() + " , Retry: " + retryCount, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        Toast.makeText(activity, "State:" + ex, Toast.LENGTH_SHORT).show();
        disconnect();
    }

    @Override
    public void onConnectionLost(Exception ex) {
        // The retry rules match onConnectionFailed and use the same counter, so failures and
        // losses together get three retries.
        appendStatus("connection lost: " + ex.getMessage());
       Log.e(TAG + " connectionss lost :", ex.getMessage().toString());
        if (ex.getMessage().equals("133") || ex.getMessage().equals("8")) {
            if (retryCount<3) {
                retryCount++;

                if (connected != null) {
                    connected.setText("Connection Lost: Retry: " + retryCount);
                }

                if (statusText != null) {
                    statusText.setText("Connection Lost: Retry: " + retryCount);
                }
                // The wait happens off the UI thread, and the reconnect is posted back to the UI
                // thread, where retryConnect creates its Handler.
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                retryConnect(OtpTerminalFragment.this);

                            }
                        });
                    }
                };
                thread.start();
                Toast.makeText(activity, "State:" + ex.getMessage() + " , Retry: " + retryCount, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        Toast.makeText(activity, "State:" + ex, Toast.LENGTH_SHORT).show();
        disconnect();

    }

    public void onMessageEvent(BusEvent event) {
        throw null;
    }

    public final boolean hasImei(JSONArray result, String imei) {
        // org.json writes no spaces, so this matches the exact "imei":"<id>" pair. A closing quote
        // is required, so id "12" does not match "123".
        return result.toString().contains("\"imei\":\"" + imei + "\"");
    }

    public static void saveOpenedLock( OtpTerminalFragment fragment) {
        try {

            // A new helper replaces the fragment's dbHelper. The opened-locks list is read,
            // extended and written back as one array.
            DatabaseHelper dbHelper = new DatabaseHelper(fragment.activity);
            fragment.dbHelper = dbHelper;
            HashMap<String, String> user = dbHelper.getOpenedLockDetails();
            String dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
            JSONArray jUsers;
            // The existing list is kept, and the new record with lock id, auth source and local
            // timestamp is added to its end. A malformed stored list throws and the record is not
            // saved.
            if (user.size() > 0) {
                String openedLocksJson = user.get("openedlockdetails");
                jUsers = new JSONArray(openedLocksJson);
            } else {
                jUsers = new JSONArray();
            }
            JSONObject jUser = new JSONObject();
            jUser.put("imei", fragment.ilockid);
            jUser.put("auth", fragment.activity_from);
            jUser.put("date_time", dateTime);
            jUsers.put(jUser);
            fragment.dbHelper.insertOpenedOrNot(jUsers);
            Log.e(TAG, "  instertopenedlock " + jUsers);
        } catch (JSONException e1) {
            e1.printStackTrace();

        }
    }

    public final byte[] encryptCommand(String command) {
        try {
            // For example, "~1!" gives hex "7e3121", which is 3 bytes; these are zero-padded to
            // one 16-byte block, so the framed packet is 2 + 16 + 2 = 20 bytes.
            String hexString = stringToHex(command);

            appendStatus("HexString= " + hexString);

            dataBytes = hexToBytes(hexString);

            Log.e(TAG + " encrypt ", ",test");
            // The length is rounded up to a multiple of 16 because NoPadding requires whole
            // blocks. The zero fill is what onDataReceived strips after decrypting.
            dataLength = (int) Math.ceil(dataBytes.length / 16f) * 16;
            byte[] paddedData  = Arrays.copyOf(dataBytes,dataLength);
            Log.e(TAG + " encrypt ", " ,TOTALDATALENGTH=" + dataLength);

            byte[] digestOfPassword = aesKey;
            Arrays.copyOf(digestOfPassword, 16);

            SecretKeySpec secretKey = new SecretKeySpec(digestOfPassword, "AES");

            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            byte[] encData = cipher.doFinal(paddedData);
            Log.e(TAG + " encrypt " , ",encData =" + toDecimalString(encData));

            // The frame is header, then ciphertext, then trailer, which is the layout
            // onDataReceived expects when it cuts two bytes from each end.
            ByteBuffer byteBuffer = ByteBuffer.allocate(headerBytes.length + encData.length + trailerBytes.length);
            byteBuffer.put(headerBytes);
            byteBuffer.put(encData);
            byteBuffer.put(trailerBytes);
            encryptedPacket = byteBuffer.array();

            appendStatus("encData+2bytes= "  + toDecimalString(encryptedPacket));

            appendStatus("encDatahex= "  + bytesToHex(encryptedPacket));

            Log.e(TAG + " encrypt ", ",encryptedStringwith ~! =" + toDecimalString(encryptedPacket));
        } catch (Exception e) {
            Log.e(TAG, " converterror encryption =" + e.toString());
        }
        return encryptedPacket;

    }

    public String stringToHex(String arg) {
        // Integer.toHexString doesn't zero-pad, so each char must lie between 0x10 and 0xFF to
        // give exactly two digits and keep hexToBytes reading aligned pairs.
        char[] chars = arg.toCharArray();
        StringBuffer hex = new StringBuffer();
        for(int i = 0; i < chars.length; i++){
            hex.append(Integer.toHexString(chars[i]));
        }
        return hex.toString();
    }
}
