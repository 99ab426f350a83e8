/*
 * Runs one Bluetooth serial session with a single lock: it parses the lock id and serial from the
 * fragment arguments, binds SerialService, connects through a SerialConnector, and exchanges
 * AES-encrypted, marker-framed messages. Whichever of onServiceConnected or onResume first sees
 * both a bound service and a resumed fragment calls connect once, guarded by firstConnect.
 * onConnected then waits two seconds and writes a handshake built from the serial, mobile number
 * and lock id. onDataReceived decrypts each reply: a numeric reply goes to handleReceivedValue,
 * which checks the lock id and enables the open button, while text replies report the outcome of
 * an open command. onCreate must run before any encrypt call, because it builds aesKey and the
 * frame markers that encrypt and onDataReceived share.
 */
package app.ble.lockterminal;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.common.primitives.Bytes;

import in.co.norvivia.ilock_key.R;
import in.co.norvivia.ilock_key.ble.SerialService;
import in.co.norvivia.ilock_key.util.AppGradientTextView;

import app.lock.ble.SerialConnector;
import app.lock.ble.SerialListener;
import app.db.DatabaseHelper;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LockTerminalFragment extends Fragment
        implements ServiceConnection, SerialListener {
    public static final String TAG = LockTerminalFragment.class.getSimpleName();
    /**
     * Static, so every instance shares it; it holds the time of the last back tap, and a second
     * tap within 2000 ms of it really goes back.
     */
    public static long lastBackPress = 0L;
    /**
     * Stays False until onConnected sets True and is Pending while connecting; the open command is
     * only written when True, and onDestroy skips disconnect only when False.
     */
    public ConnectionState connectionState = ConnectionState.False;
    Handler handler = new Handler(), delayHandler = new Handler();
    public Button accessRequestButton;
    public String activityFrom = "", ilockId = "",
            mobile = "", deviceAddress = "", ilockSerial = "";
    public LinearLayout loadingLayout;
    public int attempts = 0;
    /**
     * failedVerifyCount counts handshake replies whose lock id did not match; once it passes 3,
     * handleReceivedValue ends the session instead of reconnecting.
     */
    public int maxAttempts = 5, failedVerifyCount = 0;
    /**
     * Serial with colons removed, parsed as hex; it is added to the mobile number and lock id in
     * the handshake and subtracted from the numeric reply. A value of 0 or below means it has not
     * been computed yet.
     */
    public long lockKeyValue = 0;
    public AppGradientTextView batteryText, lockIdText, lockStatusText,
            statusText, counterText, connectedText;
    public Button sendOpenButton;
    public TextView receiveText, lockIdLabel;
    public Activity activity;
    public SerialService serialService;
    public EditText sendEditText;
    public SerialConnector connector;
    /**
     * Makes connect run only once, from either onServiceConnected or onResume, whichever happens
     * last.
     */
    public boolean firstConnect = true;
    /**
     * Shared by onConnectionFailed and onConnectionLost, so together they allow three retries in
     * total; nothing in this class resets it.
     */
    public int retryCount = 0;
    public ImageView topLogo;
    public View rootView;
    public DatabaseHelper dbHelper;
    /**
     * encryptedData holds the last frame built by encrypt and is also its return value, so after
     * an exception encrypt returns the previously stored frame, or null if none.
     */
    public byte[] encryptedData, aesKey, dataBytes, keyBytes;
    /**
     * Both lengths are rounded up to a multiple of 16, the AES block size.
     */
    public int totalLength, keyLength;
    /**
     * Filled in onCreate; encrypt wraps each payload in these pairs and onDataReceived strips the
     * same pairs, so both sides depend on identical values.
     */
    public byte[] headerBytes = new byte[2], trailerBytes = new byte[2];

    public LockTerminalFragment() {
        // Required empty public constructor
    }

    /**
     * Turns each byte into two uppercase hex digits. Masking with 0xFF keeps negative bytes from
     * indexing out of range; for example byte -1 gives v = 255, so "F" and "F".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        try {
            for (int j = 0; j < bytes.length; j++) {
                int v = bytes[j] & 0xFF;
                hexChars[j * 2] = hexArray[v >>> 4];
                hexChars[j * 2 + 1] = hexArray[v & 0x0F];
            }
        } catch (RuntimeException ignored) {
            return "";
        }
        return new String(hexChars);

    }

    /**
     * Appends Integer.toHexString of each char with no zero padding, so the output has exactly two
     * digits per char only for chars 0x10 to 0xFF. Printable ASCII such as "~1" gives "7e31",
     * which hexToBytes reads back as the same bytes.
     */
    public String stringToHex(String inString) {
        char[] in = inString.toCharArray();
        StringBuffer sb = new StringBuffer();
        for (int x = 0; x < in.length; x++) {
            sb.append(Integer.toHexString(in[x]));
        }
        return sb.toString();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        // BIND_AUTO_CREATE creates the service if needed; the binder arrives later in
        // onServiceConnected, and onDetach undoes the binding.
        activity.bindService(new Intent(this.activity, SerialService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The retained instance keeps the bound service, connector and state across configuration
        // changes, which is also why onStop does not detach while the activity is changing
        // configurations.
        setRetainInstance(true);
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        deviceAddress = getArguments().getString("deviceaddress");
        ilockId = getArguments().getString("ilockid");
        activityFrom = getArguments().getString("ActivityFrom");
        // Example: "IL1234-0A1B" loses "IL" and then splits into ilockId "1234" and ilockSerial
        // "0A1B". An underscore works the same way. With neither separator the serial stays empty.
        ilockId = ilockId.replaceAll("IL", "");
        if (Pattern.compile("-").matcher(ilockId).find()) {
            String[] parts = ilockId.split("-");
            ilockId = parts[0];
            ilockSerial = parts[1];
        }
        if (Pattern.compile("_").matcher(ilockId).find()) {
            String[] parts = ilockId.split("_");
            ilockId = parts[0];
            ilockSerial = parts[1];
        }
        dbHelper = new DatabaseHelper(activity);
        HashMap<String, String> user = dbHelper.getInsertUserData();
        if (user.size() > 0) {
            String access_token = user.get("token");
            mobile = user.get("mobile");
        }
        keyBytes = hexToBytes("000102030405060708090A0B0C0D0E0F");
        // The lock key embeds the serial characters at fixed positions
        keyBytes = hexToBytes("2D0" + ilockSerial.charAt(1) + "49536F0" + ilockSerial.charAt(0) + "060" + ilockSerial.charAt(3) + "216B0" + ilockSerial.charAt(2) + "6963454CFA");
        // The template above always gives 32 hex characters, or 16 bytes, so keyLength is 16 and
        // the copy keeps the key unchanged.
        keyLength = (int) (Math.ceil(keyBytes.length / 16.0f) * 16);
        aesKey = Arrays.copyOf(keyBytes, keyLength);  // AES-128 key
        Log.e(TAG + " encrypt ", " ,TOTALKEYLENGTH=" + keyLength);
        // Frame markers placed before and after each encrypted payload
        headerBytes[0] = 126;
        headerBytes[1] = 127;
        trailerBytes[0] = 122;
        trailerBytes[1] = 123;
        Log.e(TAG + " encrypt ", ",first2byte=" + bytesToDigits(headerBytes) + " ,lase2byte=" + bytesToDigits(trailerBytes));

    }

    @Override
    public void onDestroy() {
        // disconnect also finishes the activity after one second.
        if (connectionState != ConnectionState.False)
            disconnect();
        // Matches the startService call in onStart, so the service does not outlive this fragment.
        activity.stopService(new Intent(activity, SerialService.class));
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        try {
            // Exceptions are swallowed, because unbindService throws IllegalArgumentException when
            // no binding is registered.
            activity.unbindService(this);
        } catch (Exception ignored) {
        }
        super.onDetach();
    }

    /**
     * Serial + UI
     */
    public void connect() {
        // Must run on the UI thread, because appendStatus touches views; every caller posts it
        // through runOnUiThread. Any exception, such as a malformed address from getRemoteDevice
        // or a service not yet bound, goes through the same failure and retry handling in
        // onConnectionFailed.
        try {
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress);
            String deviceName = device.getName() != null ? device.getName() : device.getAddress();
            appendStatus("connecting...");
            connectionState = ConnectionState.Pending;
            connector = new SerialConnector();
            // Registers this fragment as the listener, so onConnected, onDataReceived and the
            // failure callbacks arrive here.
            serialService.listener = this;
            serialService.connected = true;
            connector.connect(activity, serialService, device);
        } catch (Exception e) {
            onConnectionFailed(e);
        }
    }

    /**
     * Pipeline: the text becomes hex and then bytes, is zero-padded to whole blocks, encrypted
     * with AES/ECB/NoPadding under aesKey, and framed as header + ciphertext + trailer. Example: a
     * 20-char text gives 20 bytes, padded to 32, framed to 36 bytes. It calls appendStatus, so it
     * must run on the UI thread after onCreateView.
     */
    public byte[] encrypt(String plainText) {
        try {
            String hexString = stringToHex(plainText);
            appendStatus("HexString= " + hexString);
            dataBytes = hexToBytes(hexString);
            Log.e(TAG + " encrypt ", ",key");
            Log.e(TAG + " encrypt ", ",test");
            // Zero-pad the data to a whole number of AES blocks
            totalLength = (int) (Math.ceil(dataBytes.length / 16.0f) * 16);
            byte[] result = Arrays.copyOf(dataBytes, totalLength);
            Log.e(TAG + " encrypt ", " ,TOTALDATALENGTH=" + totalLength);
            Arrays.copyOf(aesKey, 16);
            SecretKeySpec signingKey = new SecretKeySpec(aesKey, "AES");
            // NoPadding throws unless the input is a whole number of 16-byte blocks, which is why
            // the zero padding above is required.
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, signingKey);
            byte[] resultEnc = cipher.doFinal(result);
            Log.e(TAG + " encrypt ", ",encData =" + bytesToDigits(resultEnc));
            ByteBuffer fullcontent = ByteBuffer.allocate(headerBytes.length + resultEnc.length + trailerBytes.length);
            fullcontent.put(headerBytes);
            fullcontent.put(resultEnc);
            fullcontent.put(trailerBytes);
            encryptedData = fullcontent.array();
            appendStatus("encData+2bytes= " + bytesToDigits(encryptedData));
            appendStatus("encDatahex= " + bytesToHex(encryptedData));
            Log.e(TAG + " encrypt ", ",encryptedStringwith ~! =" + bytesToDigits(encryptedData));
        } catch (Exception e) {
            Log.e(TAG, " converterror encryption =" + e.toString());
        }
        return encryptedData;
    }

    /**
     * Every path that reaches here ends the screen: after the UI and both connections are torn
     * down, a one-second delay shows a toast and finishes the activity.
     */
    public void disconnect() {
        connectionState = ConnectionState.False;
        if (connectedText != null)
            connectedText.setText("BLE Disconnected");
        if (statusText != null)
            statusText.setText("BLE Disconnected...");
        if (sendOpenButton != null)
            sendOpenButton.setEnabled(false);
        serialService.disconnect();
        if (connector != null)
            connector.disconnect();
        connector = null;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, "BLE Disconnected...", Toast.LENGTH_SHORT).show();
                activity.finish();
            }
        }, 1000);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        serialService = ((SerialService.LocalBinder) binder).getService();
        // When the fragment is not yet resumed, onResume makes the first connect instead, once
        // this service reference is set.
        if (firstConnect && isResumed()) {
            firstConnect = false;
            activity.runOnUiThread(this::connect);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Clearing the reference makes onStart start the service again and keeps onResume and
        // onStop from using a dead binder.
        serialService = null;
    }

    /*
     * Serial
     */
    @Override
    public void onStart() {
        super.onStart();
        if (serialService != null) {
            serialService.attach(this);
        } else {
            // Starting the service, in addition to binding it, keeps it running independently of
            // the binding until onDestroy stops it.
            activity.startService(new Intent(activity, SerialService.class));
        }
    }

    @Override
    public void onStop() {
        // Detaching is skipped during configuration changes, so the retained fragment keeps its
        // session across a rotation.
        if (serialService != null && !activity.isChangingConfigurations()) {
            serialService.detach();
        }
        super.onStop();
    }

    /**
     * Reads two hex digits per byte, so "0A1B" gives {10, 27}. An odd-length string returns an
     * all-zero array of half the length, rounded down. A parse error stops the loop, and the bytes
     * after it stay zero.
     */
    public byte[] hexToBytes(String str) {
        byte[] bytes = new byte[str.length() / 2];
        if (str.length() % 2 == 0) {
            char[] chars = str.toCharArray();
            try {
                for (int i = 0; i < chars.length; i += 2) {
                    String hexPair = "" + chars[i] +
                            chars[i + 1];
                    bytes[i / 2] = (byte) Integer.parseInt(hexPair, 16);
                }
            } catch (Exception e) {
                System.out.println("### Invalid data, skipping...");
            }


        } else {
            System.out.println(">>>> Invalid data, skipping...");
        }
        return bytes;
    }

    /**
     * Joins signed decimal values with no separators, so {126, 127, -5} gives "126127-5". This is
     * only used for logs and display and cannot be parsed back.
     */
    public StringBuilder bytesToDigits(byte[] bytes) {
        StringBuilder digitsBuilder = new StringBuilder();
        for (byte b : bytes) {
            digitsBuilder.append(b);
        }
        return digitsBuilder;
    }

    /*
     * UI
     */
    public void appendStatus(String str) {
        SpannableStringBuilder spn = new SpannableStringBuilder(str + "\n");
        spn.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorStatusText)), 0, spn.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        receiveText.append(spn);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.list_fragment_terminal, container, false);
        receiveText = rootView.findViewById(R.id.receive_text);
        receiveText.setTextColor(getResources().getColor(R.color.colorRecieveText));
        receiveText.setMovementMethod(ScrollingMovementMethod.getInstance());
        loadingLayout = rootView.findViewById(R.id.loadings);
        // The loading overlay stays visible until handleReceivedValue confirms a matching lock id.
        loadingLayout.setVisibility(View.VISIBLE);
        statusText = rootView.findViewById(R.id.texts);
        lockIdText = rootView.findViewById(R.id.lockidtxt);
        lockStatusText = rootView.findViewById(R.id.lockstatustxt);
        batteryText = rootView.findViewById(R.id.lockbatterytxt);
        topLogo = rootView.findViewById(R.id.toplogo);
        connectedText = rootView.findViewById(R.id.lockconnectedtxt);
        accessRequestButton = rootView.findViewById(R.id.btn_accessreq);
        accessRequestButton.setVisibility(View.GONE);
        counterText = rootView.findViewById(R.id.txtcounter);
        counterText.setVisibility(View.GONE);
        sendEditText = rootView.findViewById(R.id.sendText);
        AppCompatImageButton imageView = rootView.findViewById(R.id.topback);
        imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The first tap only records the time and shows a toast; a second tap within two
                // seconds calls onBackPressed.
                if (lastBackPress + 2000 > System.currentTimeMillis()) {
                    activity.onBackPressed();
                } else
                    Toast.makeText(activity, "Press Once Again to Go Back!", Toast.LENGTH_SHORT).show();

                lastBackPress = System.currentTimeMillis();
            }
        });
        lockIdLabel = rootView.findViewById(R.id.ilockid);
        if (!ilockId.equals("")) {
            lockIdLabel.setText(MessageFormat.format("ILock ID - {0}", ilockId));
        } else {
            lockIdLabel.setVisibility(View.GONE);
        }
        TextView sendText = rootView.findViewById(R.id.send_text);
        sendOpenButton = rootView.findViewById(R.id.btn_sendopen);
        sendOpenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String openValue = sendEditText.getText().toString();
                if (!openValue.isEmpty()) {
                    if (sendOpenButton != null)
                        sendOpenButton.setEnabled(false);
                    // Example: the input "1234" is sent as "ILOPEN*527#OL,1234#", encrypted and
                    // framed in the same way as the handshake.
                    openValue = "ILOPEN*527#OL," + openValue + "#";
                    String str = openValue;
                    if (connectionState != ConnectionState.True) {
                        Toast.makeText(activity, "not connected", Toast.LENGTH_SHORT).show();
                    } else {
                        try {
                            byte[] data = encrypt(str);
                            Log.e(TAG + " encrypt ", ",encryptedStringwith ~! =" + Arrays.toString(data));
                            connector.write(data);
                            Log.e(TAG + "Send ", ", byte=" + bytesToDigits(data));
                        } catch (Exception e) {
                            // A write failure is handled like a dropped link, so the retry-code
                            // check in onConnectionLost decides between reconnecting and closing.
                            onConnectionLost(e);
                        }
                    }
                    sendEditText.setText("");
                } else
                    Toast.makeText(activity, "Please Enter Valid Details", Toast.LENGTH_SHORT).show();

            }
        });

        accessRequestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        // These initial texts remain until handleReceivedValue overwrites them with the values
        // decoded from a verified reply.
        lockIdText.setText("ILockid- " + ilockId);
        lockStatusText.setText("State- Close");
        batteryText.setText("Battery- " + 93 + " %");
        return rootView;
    }

    @Override
    public void onDataReceived(byte[] data) {
        Log.e(TAG, " - receive , decimal Received Data: " + Arrays.toString(data) + "Received Data String:" + new String(data));
        StringBuilder stringBuilder = null;
        try {
            appendStatus("receive data= " + bytesToDigits(data));
            byte[] filteredByteArray = data;
            // Strip the frame markers around the encrypted payload
            if (Bytes.indexOf(data, headerBytes) != -1 || Bytes.indexOf(data, trailerBytes) != -1) {
                if (Bytes.indexOf(data, headerBytes) != -1 && Bytes.indexOf(data, trailerBytes) != -1) {
                    filteredByteArray = Arrays.copyOfRange(data, 2, data.length - 2);
                    Log.e(TAG + " encrypt ", ",filteredByteArray~!=" + bytesToDigits(filteredByteArray));
                } else {
                    filteredByteArray = data;
                    if (Bytes.indexOf(data, headerBytes) != -1) {
                        filteredByteArray = Arrays.copyOfRange(data, 2, data.length);
                        Log.e(TAG + " encrypt ", ",filteredByteArray~!=" + bytesToDigits(filteredByteArray));
                    }
                    if (Bytes.indexOf(data, trailerBytes) != -1) {
                        filteredByteArray = Arrays.copyOfRange(filteredByteArray, 0, filteredByteArray.length - 2);
                        Log.e(TAG + " encrypt ", ",filteredByteArray~!=" + bytesToDigits(filteredByteArray));
                    }
                }
                Log.e(TAG + " encrypt ", ",Bytes.indexOf(resulten, first2byte)=" + Bytes.indexOf(encryptedData, headerBytes) + " ,Bytes.indexOf(resulten, lase2byte)=" + Bytes.indexOf(encryptedData, trailerBytes));
            }
            Arrays.copyOf(aesKey, 16);
            SecretKeySpec signingKey = new SecretKeySpec(aesKey, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, signingKey);
            // A payload that is not a whole number of blocks throws here; the catch leaves
            // stringBuilder null, so the method returns without acting.
            byte[] decrypted = cipher.doFinal(filteredByteArray);
            appendStatus("decData= " + bytesToDigits(decrypted));
            // Drop the zero padding added before encryption
            decrypted = new String(decrypted, StandardCharsets.ISO_8859_1).replaceAll("\\x00{4,}", "").getBytes(StandardCharsets.ISO_8859_1);
            Log.e(TAG + " encrypt ", "decryptedString=" + bytesToDigits(decrypted));
            String decryptedHex = bytesToHex(decrypted);
            appendStatus("decData bytesToHex= " + decryptedHex);
            stringBuilder = new StringBuilder();
            char[] hexChars = decryptedHex.toCharArray();
            // Pairs of hex digits become chars, which gives the same result as decoding each
            // decrypted byte as ISO-8859-1.
            for (int i = 0; i < hexChars.length - 1; i += 2) {
                stringBuilder.append((char) ((Character.digit(hexChars[i], 16) * 16)
                        + Character.digit(hexChars[i + 1], 16)));
            }
            appendStatus("decData HexToString= " + stringBuilder.toString());
            Log.e(TAG + " encrypt ", ",decryptedHEX=" + decryptedHex + ",decryptedString=" + stringBuilder.toString());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG + " encrypt ", "decryptedCatch=" + e.toString());
        }
        if (stringBuilder == null)
            return;

        // Strips the handshake wrappers "~" and "!" and all spaces, so a reply of "~20934855!"
        // becomes "20934855".
        String receiveString = stringBuilder.toString().replaceAll("~", "").replaceAll("!", "").trim().replaceAll(" ", "");
        receiveString.replaceAll("\\s+", " ");
        // A reply that contains only digits and is under 19 long is treated as the handshake
        // reply; any 18-digit number fits in a long, so parseLong cannot overflow here.
        if (!receiveString.isEmpty() && receiveString.length() < 19 && TextUtils.isDigitsOnly(receiveString)) {
            if (statusText != null)
                statusText.setText("Verifying Connection...");
            long received_value = Long.parseLong(receiveString);
            // The key is computed here as well, in case the reply arrives before the task in
            // onConnected has set it.
            if (lockKeyValue <= 0) {
                lockKeyValue = Long.parseLong(ilockSerial.replaceAll(":", ""), 16);
            }
            handleReceivedValue(received_value, lockKeyValue);
        } else {
            // Replies that are not numeric are shown as raw text and matched against known status
            // strings; each match sets the UI and posts a follow-up runnable one second later.
            receiveText.append(new String(data));
            if (receiveString.contains("*527#OL;OpenLock;OK")) {
                lockStatusText.setText("State- Open");
                if (sendOpenButton != null)
                    sendOpenButton.setEnabled(false);
                Glide.with(activity).load(
                        getResources().getDrawable(R.drawable.open)).into(topLogo);
                Toast.makeText(activity, "Open Success", Toast.LENGTH_SHORT).show();
                insertOpenedLocks();
                new Handler().postDelayed(new RefreshListRunnable(this), 1000);
            } else if (receiveString.startsWith("*527#OL;OpenLock;Inv")) {
                if (sendOpenButton != null)
                    sendOpenButton.setEnabled(true);
                Toast.makeText(activity, "Invalid Password", Toast.LENGTH_SHORT).show();
            } else if (receiveString.startsWith("*527#OL;OpenLock;Alr")) {
                lockStatusText.setText("State- Open");
                Glide.with(activity).load(
                        getResources().getDrawable(R.drawable.open)).into(topLogo);
                if (sendOpenButton != null)
                    sendOpenButton.setEnabled(false);
                Toast.makeText(activity, "Already Opened", Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(new LoadListRunnable(this), 1000);
            } else if (receiveString.contains("K,1")) {
                Toast.makeText(activity, "Authorization FAILED... ", Toast.LENGTH_LONG).show();
                new Handler().postDelayed(new ReloadListRunnable(this), 1000);
            } else if (receiveString.contains("*527#OL;OpenLock;Fail")) {
                lockStatusText.setText("State- Open Fail");
                if (sendOpenButton != null)
                    sendOpenButton.setEnabled(false);
                Toast.makeText(activity, "Open Fail", Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(new RefreshDevicesRunnable(this), 1000);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This is the counterpart of the check in onServiceConnected: here the service is already
        // bound, and the fragment has just resumed.
        if (firstConnect && serialService != null) {
            firstConnect = false;
            activity.runOnUiThread(this::connect);
        }
    }

    @Override
    public void onConnected() {
        appendStatus("connected");
        connectionState = ConnectionState.True;
        if (connectedText != null)
            connectedText.setText("BLE Connected");
        if (statusText != null)
            statusText.setText("BLE Connected...");
        // Waits two seconds after connecting before it writes the handshake. The handler is
        // created on the main thread, so the task runs there and may call encrypt and touch views.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (statusText != null)
                        statusText.setText("Verifying Connection...");
                    String serialNumber = ilockSerial;
                    // When the mobile number read in onCreate is empty, it falls back to the login
                    // user stored in the database and caches the result in mobile.
                    String mobileNumber = !mobile.equals("") ? mobile : "";
                    if (mobileNumber.equals("")) {
                        dbHelper = new DatabaseHelper(activity);
                        HashMap<String, String> user = dbHelper.getLoginUser();
                        if (user.size() > 0) {
                            mobileNumber = user.get("mobile");
                            mobile = mobileNumber;
                        }
                    }
                    serialNumber = serialNumber.replaceAll(":", "");
                    lockKeyValue = Long.parseLong(serialNumber, 16);

                    String mobileValue = String.valueOf(Long.parseLong(mobileNumber.trim()) + lockKeyValue);

                    long lockIdValue = lockKeyValue + Long.parseLong(ilockId.trim());

                    // Example: serial "0A:1B" gives key 2587, mobile 9000000000 gives
                    // "9000002587", and id 1234 gives 3821. The handshake is "38219000002587";
                    // wrapped in "~" and "!" it is exactly 16 chars, one block, so the frame is 20
                    // bytes.
                    String handshake = String.valueOf(lockIdValue) + mobileValue;

                    encryptedData = encrypt("~" + handshake + "!");

                    Log.e(TAG + " encrypt ", ",encryptedString=" + bytesToDigits(encryptedData));
                    SpannableStringBuilder spn = new SpannableStringBuilder(bytesToDigits(encryptedData));
                    spn.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.informationPrimaryDark)), 0, spn.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    receiveText.append(spn);
                    connector.write(encryptedData);

                } catch (Exception e) {
                    Log.e(TAG + "converterror", e.toString());
                    // A mobile number, serial or id that is empty or not numeric makes parseLong
                    // fail, which goes to onConnectionFailed; other exceptions are only logged.
                    if (e instanceof NumberFormatException)
                        onConnectionFailed(e);
                }
            }
        }, 2000);
    }

    /**
     * Subtracts the key and then splits the decimal digits. Example: 20933821 - 2587 = 20931234
     * gives state digit "2" (closed, since anything other than "1" counts as closed), battery
     * "093" and id "1234". A leading 0 never appears, because String.valueOf drops it.
     */
    public void handleReceivedValue(long received_value, long key) {
        String analyze_value = String.valueOf(received_value - key);
        Log.e(TAG, "- recive ,decimal recivedvalue= ." + analyze_value);
        // First digit: lock state, digits 1-3: battery, remainder: lock id
        String calMagnet = "", batval = "", calIlockId = "", state = "";
        for (int i = 0; i < analyze_value.length(); i++) {
            if (i == 0) {
                calMagnet = String.valueOf(analyze_value.charAt(i));
            } else {
                if (i <= 3)
                    batval += analyze_value.charAt(i);
                else
                    calIlockId += analyze_value.charAt(i);
            }
        }

        if (calMagnet.equals("1")) {
            state = "Open ";
            Toast.makeText(activity, "Already Opened", Toast.LENGTH_SHORT).show();
            if (connectedText != null)
                connectedText.setText("Already Opened");
            if (statusText != null)
                statusText.setText("Already Opened");
            Glide.with(activity).load(
                    getResources().getDrawable(R.drawable.open)).into(topLogo);
            if (sendOpenButton != null)
                sendOpenButton.setEnabled(false);
            // When the lock is already open, the session closes: disconnect one second later, then
            // the activity finishes one second after that.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    disconnect();
                }
            }, 1000);
        } else {
            Glide.with(activity).load(
                    getResources().getDrawable(R.drawable.close)).into(topLogo);
            if (sendOpenButton != null)
                sendOpenButton.setEnabled(true);
            state = "Close ";
        }

        // The comparison is an exact string match, so an ilockId with leading zeros never matches
        // the digits decoded from the number.
        if (ilockId.equals(calIlockId)) {
            if (sendOpenButton != null && !calMagnet.equals("1"))
                sendOpenButton.setEnabled(true);
            appendStatus("ILockid- " + calIlockId);
            appendStatus("State- " + state);
            appendStatus("Battery- " + batval + " %");
            lockIdText.setText("ILockid- " + calIlockId);
            lockStatusText.setText("State- " + state);
            batteryText.setText("Battery- " + batval + " %");
            loadingLayout.setVisibility(View.GONE);
        } else {
            failedVerifyCount++;
            if (connectedText != null)
                connectedText.setText("Verifying Connection Failed... " + failedVerifyCount);
            if (statusText != null)
                statusText.setText("Verifying Connection Failed... " + failedVerifyCount);
            // On the fourth mismatch access is denied and the screen closes. On earlier mismatches
            // the links are torn down without finishing the activity, and DelayedUiThread is
            // started.
            if (failedVerifyCount > 3) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        appendStatus("Access Denied");
                        disconnect();
                    }
                }, 1000);
            } else {
                // Setting the state to False blocks the open button path until a new onConnected.
                connectionState = ConnectionState.False;

                if (connectedText != null)
                    connectedText.setText("Verifying Connection Failed... " + failedVerifyCount);
                if (statusText != null)
                    statusText.setText("Verifying Connection Failed... " + failedVerifyCount);
                if (sendOpenButton != null)
                    sendOpenButton.setEnabled(false);
                serialService.disconnect();
                connector.disconnect();
                connector = null;
                new DelayedUiThread(LockTerminalFragment.this).start();
            }
        }

        Log.e(TAG, "- recive ," + "decimal " + analyze_value + "," + state + "," + batval + "%," + calIlockId);
    }

    @Override
    public void onConnectionFailed(Exception e) {
        appendStatus("connection failed: " + e.getMessage());
        Log.e(TAG + " connectionss failed :", e.getMessage().toString());
        // Only the exception messages "133" and "8" are retried: up to three times in total across
        // this method and onConnectionLost, each after a two-second sleep on a worker thread, with
        // connect then posted back to the UI thread. Any other message, or exhausted retries, ends
        // in disconnect, which finishes the activity.
        if (e.getMessage().equals("133") || e.getMessage().equals("8")) {
            if (retryCount < 3) {
                retryCount++;
                if (connectedText != null)
                    connectedText.setText("Connection Failed: Retry: " + retryCount);
                if (statusText != null)
                    statusText.setText("Connection Failed: Retry: " + retryCount);
                new Thread() {
                    public void run() {
                        try {
                            sleep(2000);
                        } catch (InterruptedException ignored) {
                        }
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                connect();
                            }
                        });
                    }
                }.start();
                Toast.makeText(activity, "State:" + e.getMessage() + " , Retry: " + retryCount, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        Toast.makeText(activity, "State:" + e, Toast.LENGTH_SHORT).show();
        disconnect();
    }

    @Override
    public void onConnectionLost(Exception e) {
        appendStatus("connection lost: " + e.getMessage());
        Log.e(TAG + " connectionss lost :", e.getMessage().toString());
        // Uses the same retry policy and the same retryCount as onConnectionFailed, so failures
        // and losses draw on one shared budget of three retries.
        if (e.getMessage().equals("133") || e.getMessage().equals("8")) {
            if (retryCount < 3) {
                retryCount++;
                if (connectedText != null)
                    connectedText.setText("Connection Lost: Retry: " + retryCount);
                if (statusText != null)
                    statusText.setText("Connection Lost: Retry: " + retryCount);
                new Thread() {
                    public void run() {
                        try {
                            sleep(2000);
                        } catch (InterruptedException ignored) {
                        }
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                connect();
                            }
                        });
                    }
                }.start();
                Toast.makeText(activity, "State:" + e.getMessage() + " , Retry: " + retryCount, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        Toast.makeText(activity, "State:" + e, Toast.LENGTH_SHORT).show();
        disconnect();
    }

    /**
     * Orders a session as False, then Pending in connect, then True in onConnected, and back to
     * False on disconnect or a failed verification.
     */
    public enum ConnectionState {
        False, Pending, True
    }

    /**
     * Reads the stored JSON array of opened locks, or starts a new one when nothing is stored, and
     * appends an entry with the lock id, activityFrom and a local timestamp. It then writes the
     * whole array back. A malformed stored value throws JSONException, and in that case nothing is
     * written.
     */
    public void insertOpenedLocks() {
        try {
            dbHelper = new DatabaseHelper(activity);
            HashMap<String, String> openedlocks = dbHelper.getOpenedLockDetails();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String currentDateandTime = simpleDateFormat.format(new Date());
            JSONArray jarray = new JSONArray();
            if (openedlocks.size() > 0) {
                String json_openedlock_details = openedlocks.get("openedlockdetails");
                jarray = new JSONArray(json_openedlock_details);
            }
            JSONObject jobj = new JSONObject();
            jobj.put("imei", ilockId);
            jobj.put("auth", activityFrom);
            jobj.put("date_time", currentDateandTime);
            jarray.put(jobj);
            dbHelper.insertOpenedOrNot(jarray);
            Log.e(TAG, "  instertopenedlock " + jarray);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
