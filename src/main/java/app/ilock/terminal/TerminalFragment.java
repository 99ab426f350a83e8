/*
 * Runs one BLE session with a lock. The session goes through a bound SerialService and a
 * SerialConnector link. Commands are encrypted with AES/ECB, and the lock's replies are turned
 * into state, battery and lock ID on screen. onAttach binds the service, and onCreate splits the
 * lock ID and serial and derives the AES key and the frame markers. onServiceConnected or onResume
 * then starts the connection once, guarded by firstConnect. onConnected sends an encrypted
 * verification code built from lockCode, the lock ID and the mobile number. onDataReceived strips
 * the markers, decrypts, and either decodes a numeric status through handleLockState or matches
 * text replies to the open request, which the send button makes over HTTP. Failures with message
 * "133" or "8" retry through retryConnect up to three times in all; anything else ends in
 * disconnect, which closes the activity.
 */
package app.ilock.terminal;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.Fragment;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.google.common.primitives.Bytes;

import in.co.norvivia.ilock_key.R;
import in.co.norvivia.ilock_key.app.AppController;
import in.co.norvivia.ilock_key.ble.SerialService;
import in.co.norvivia.ilock_key.util.AppGradientTextView;
import in.co.norvivia.ilock_key.util.ProgressView;

import app.db.DatabaseHelper;
import app.lock.ble.SerialConnector;
import app.lock.ble.SerialListener;
import app.ui.dialog.LoadingDialog;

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

public class TerminalFragment extends Fragment implements ServiceConnection, SerialListener {

    public TextView receiveText;
    public AppGradientTextView lockIdText;
    public AppGradientTextView lockStatusText;
    public AppGradientTextView batteryText;
    public AppGradientTextView connectedText;
    public AppGradientTextView statusText;
    public AppGradientTextView counterText;
    public ImageView logoView;
    public Button sendOpenButton;
    public Button accessRequestButton;
    public LinearLayout loadingLayout;
    public Activity activity;
    public View rootView;
    public DatabaseHelper dbHelper;
    public SerialService serialService;
    public SerialConnector bleLink;
    public LoadingDialog loadingDialog;

    /**
     * Makes sure only one DelayedConnectRunnable is ever posted. onServiceConnected and onResume
     * both check it, and whichever first sees a bound service and a resumed fragment clears it.
     */
    public boolean firstConnect = true;
    /**
     * Set to True only by onConnected and back to False by disconnect. sendCommand refuses to
     * write unless it is True, and onDestroy calls disconnect only when it is not False.
     */
    public ConnectionState connectionState = ConnectionState.False;
    /**
     * After onCreate, holds the part of the lock name before '-' or '_', with "IL" removed. It is
     * parsed as a long in the verification code and compared with the lock ID that handleLockState
     * decodes.
     */
    public String ilockId = "";
    public String mobileNumber = "";
    public String deviceAddress = "";
    public String authToken = "";
    public String activityFrom = "";

    /**
     * The part after the separator. Its characters feed the AES key, and its value read as hex
     * (colons removed) becomes lockCode.
     */
    public String lockSerial = "";
    /**
     * Zero means not computed yet, so onDataReceived derives it lazily. onConnected always
     * recomputes it before sending the verification code.
     */
    public long lockCode = 0L;
    /**
     * Shared by onConnectionFailed and onConnectionLost, so both kinds of failure together get at
     * most three retries.
     */
    public int retryCount = 0;
    public byte[] keySeed;
    /**
     * keyLength and aesKey are fixed once in onCreate and reused for every encryption and
     * decryption.
     */
    public int keyLength;
    public byte[] aesKey;
    /**
     * dataLength, plainData and encryptedData hold the last command built by encryptCommand.
     * encryptedData is also what encryptCommand returns if a later call fails.
     */
    public int dataLength;
    public byte[] plainData;
    public byte[] encryptedData;

    public static final String TAG = TerminalFragment.class.getSimpleName();
    /**
     * Filled in onCreate. These two-byte markers wrap every outgoing packet and are searched for
     * in incoming data.
     */
    public byte[] headerBytes = new byte[2];
    public byte[] trailerBytes = new byte[2];


    /**
     * Pending is part of the type but is not assigned by the methods shown here.
     */
    public enum ConnectionState {
        False, Pending, True
    }

    //Bluetooth Connect
    public static void retryConnect(TerminalFragment terminal) {
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one. The failure callbacks do this by going through runOnUiThread. The 500 ms delay
        // comes on top of the 2 s those callbacks already wait.
        try {
            Handler handler = new Handler();
            handler.postDelayed(new BluetoothConnectRunnable(terminal), 500);
        } catch (Exception e) {
            // A failure to schedule is reported as a connection failure, so it can itself use up
            // one of the retries.
            terminal.onConnectionFailed(e);
        }
    }

    public static void sendCommand(TerminalFragment terminalFragment, String str) {
        // Commands are dropped with a toast unless onConnected has already run.
        if (terminalFragment.connectionState != ConnectionState.True) {
            Toast.makeText(terminalFragment.activity, "not connected", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // Returns the framed packet: header, cipher blocks, trailer.
            byte[] encryptCommand = terminalFragment.encryptCommand(str);
            Log.e(TAG + " encrypt ", ",encryptedStringwith ~! =" + Arrays.toString(encryptCommand));
            terminalFragment.bleLink.write(encryptCommand);
            Log.e(TAG + "Send ", ", byte=" + terminalFragment.bytesToDigits(encryptCommand));
        } catch (Exception e) {
            // Write errors go through the connection-lost path, which may retry or disconnect.
            terminalFragment.onConnectionLost(e);
        }
    }

    // Encryption and conversion helpers
    public final byte[] encryptCommand(String command) {
        // The command string is converted to hex text, then back to bytes, zero-padded to a
        // 16-byte multiple, encrypted block by block and framed. If anything throws, the error is
        // only logged and the previous encryptedData (null before the first success) is returned.
        // The intermediate values stay in the fields plainData, dataLength and encryptedData.
        try {
            String stringToHex = stringToHex(command);
            appendStatus("HexString= " + stringToHex);
            plainData = hexToBytes(stringToHex);
            Log.e(TAG + " encrypt ", ",test");

            // Rounds up to whole AES blocks. For example, 13 bytes gives ceil(13/16)*16 = 16, 17
            // bytes gives 32, and 0 bytes gives 0. Arrays.copyOf fills the extra bytes with zeros.
            dataLength = ((int) Math.ceil((double) (((float) plainData.length) / 16.0f))) * 16;
            byte[] copyOf = Arrays.copyOf(plainData, dataLength);
            Log.e(TAG + " encrypt ", " ,TOTALDATALENGTH=" + dataLength);

            Arrays.copyOf(aesKey, 16);
            SecretKeySpec secretKeySpec = new SecretKeySpec(aesKey, "AES");
            // NoPadding accepts only whole 16-byte blocks, which the zero fill above guarantees.
            // ECB encrypts each block on its own with the same key.
            Cipher instance = Cipher.getInstance("AES/ECB/NoPadding");
            instance.init(Cipher.ENCRYPT_MODE, secretKeySpec);
            byte[] doFinal = instance.doFinal(copyOf);
            Log.e(TAG + " encrypt ", ",encData =" + bytesToDigits(doFinal));

            // The packet is 2 + ciphertext + 2 bytes long, so one 16-byte block goes out as 20
            // bytes.
            ByteBuffer allocate = ByteBuffer.allocate(headerBytes.length + doFinal.length + trailerBytes.length);
            allocate.put(headerBytes);
            allocate.put(doFinal);
            allocate.put(trailerBytes);
            encryptedData = allocate.array();

            appendStatus("encData+2bytes= " + bytesToDigits(encryptedData));
            appendStatus("encDatahex= " + bytesToHex(encryptedData));
            Log.e(TAG + " encrypt ", ",encryptedStringwith ~! =" + bytesToDigits(encryptedData));
        } catch (Exception e) {
            Log.e(TAG, " converterror encryption =" + e.toString());
        }
        return encryptedData;
    }

    public static String bytesToHex(byte[] bArr) {
        // Each byte becomes exactly two uppercase hex digits. For example, 0x0A gives "0A".
        char[] charArray = "0123456789ABCDEF".toCharArray();
        char[] cArr = new char[(bArr.length * 2)];
        try {
            for (int i = 0; i < bArr.length; i++) {
                // Masking with 255 turns signed bytes into 0..255, so -1 becomes 255 and prints as
                // "FF" instead of indexing with a negative value.
                int i2 = bArr[i] & 255;
                cArr[i * 2] = charArray[i2 >>> 4];
                cArr[(i * 2) + 1] = charArray[i2 & 15];
            }
        } catch (RuntimeException e) {
            return "";
        }
        return new String(cArr);
    }

    public String stringToHex(String str) {
        // Integer.toHexString writes each char without leading zeros. Printable ASCII such as
        // digits, '~' and '!' gives exactly two digits each ("1" gives "31"). Only then does
        // hexToBytes map the pairs back to one byte per character.
        char[] charArray = str.toCharArray();
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < charArray.length; i++) {
            stringBuffer.append(Integer.toHexString(charArray[i]));
        }
        return stringBuffer.toString();
    }

    public final byte[] hexToBytes(String str) {
        // The result has length/2 bytes. An odd-length input leaves it all zeros apart from the
        // printed message. A bad digit stops the loop and leaves the remaining bytes zero. For
        // example, "0A1F" gives {10, 31}.
        byte[] bArr = new byte[(str.length() / 2)];
        if (str.length() % 2 == 0) {
            char[] charArray = str.toCharArray();
            try {
                for (int i = 0; i < charArray.length; i += 2) {
                    bArr[i / 2] = (byte) Integer.parseInt(new StringBuilder(2).append(charArray[i]).append(charArray[i + 1]).toString(), 16);
                }
            } catch (Exception e) {
                System.out.println("### Invalid data, skipping...");
            }
        } else {
            System.out.println(">>>> Invalid data, skipping...");
        }
        return bArr;
    }

    /**
     * Writes the signed decimal value of each byte with no separator, so {126, -1} becomes
     * "126-1". The output is for logs and on-screen traces only and cannot be parsed back.
     */
    public final StringBuilder bytesToDigits(byte[] bArr) {
        StringBuilder sb = new StringBuilder();
        for (byte append : bArr) {
            sb.append(append);
        }
        return sb;
    }

    public final void appendStatus(String text) {
        // Must run on the UI thread after onCreateView has set receiveText. Every line gets the
        // status colour over its whole length.
        SpannableStringBuilder spn = new SpannableStringBuilder(text + '\n');
        spn.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorStatusText)), 0, spn.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        receiveText.append(spn);
    }


    // lifecycle - fragment
    @Override
    public void onAttach(Activity activity) {
        // Keeps the activity for later use and binds SerialService. BIND_AUTO_CREATE creates the
        // service if needed, and this fragment, as the ServiceConnection, then receives
        // onServiceConnected. onDetach unbinds it.
        super.onAttach(activity);
        this.activity = activity;
        activity.bindService(new Intent(this.activity, SerialService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setHasOptionsMenu(true);
        // The retained instance keeps the fields (key, link, state) across configuration changes.
        // That matches onStop, which does not detach the service during a configuration change.
        setRetainInstance(true);
        this.activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Expects the arguments "deviceaddress", "ilockid" and "ActivityFrom". getArguments() must
        // not be null.
        this.deviceAddress = getArguments().getString("deviceaddress");
        this.ilockId = getArguments().getString("ilockid");
        this.activityFrom = getArguments().getString("ActivityFrom");
        // The "ilockid" argument is used only if it contains '-' or '_'. Otherwise the name of the
        // Bluetooth device at deviceAddress is used. Every "IL" is then removed, so "IL1234-AB:CD"
        // becomes "1234-AB:CD".
        this.ilockId = (this.ilockId.matches(".*[-_].*") ? this.ilockId : BluetoothAdapter.getDefaultAdapter().getRemoteDevice(this.deviceAddress).getName()).replaceAll("IL", "");
        // Continuing the example, ilockId becomes "1234" and lockSerial becomes "AB:CD". Only the
        // first two parts are kept. If neither separator is present, lockSerial stays empty.
        if (Pattern.compile("-").matcher(this.ilockId).find()) {
            String str = this.ilockId;
            String[] split = str.split("-");
            this.ilockId = split[0];
            this.lockSerial = split[1];
        }
        if (Pattern.compile("_").matcher(this.ilockId).find()) {
            String str2 = this.ilockId;
            String[] split2 = str2.split("_");
            this.ilockId = split2[0];
            this.lockSerial = split2[1];
        }

        DatabaseHelper databaseHelper = new DatabaseHelper(this.activity);
        this.dbHelper = databaseHelper;
        // If no user row exists, authToken and mobileNumber stay empty. onConnected then falls
        // back to the login user for the mobile number.
        HashMap insertUserData = databaseHelper.getInsertUserData();
        if (insertUserData.size() > 0) {
            this.authToken = (String) insertUserData.get("token");
            this.mobileNumber = (String) insertUserData.get("mobile");
        }

        LoadingDialog loadingDialog2 = new LoadingDialog(this.activity);
        this.loadingDialog = loadingDialog2;
        loadingDialog2.initDialog();
        this.loadingDialog.getInfoText().setText("Please Wait...");
        ((ProgressView) this.loadingDialog.dialog.findViewById(R.id.progress)).setStrokeColors(new int[]{Color.rgb(76, 76, 76)});
        this.keySeed = hexToBytes("000102030405060708090A0B0C0D0E0F");
        // AES key built from fixed parts and characters of the lock serial
        this.keySeed = hexToBytes("<KEY_PART_1>" + this.lockSerial.charAt(1) +
                "<KEY_PART_2>" + this.lockSerial.charAt(0) + "<KEY_PART_3>" + this.lockSerial.charAt(3) +
                "<KEY_PART_4>" + this.lockSerial.charAt(2) + "<KEY_PART_5>");
        // Takes characters 0 to 3 of lockSerial, so the serial must have at least four characters.
        // The key is then rounded up to a multiple of 16 and zero-padded. A 16-byte seed stays 16
        // and a 20-byte seed becomes 32. AES accepts only 16, 24 or 32-byte keys, so Cipher.init
        // fails for any other result.
        this.keyLength = ((int) Math.ceil((double) (((float) this.keySeed.length) / 16.0f))) * 16;
        this.aesKey = Arrays.copyOf(this.keySeed, this.keyLength);
        Log.e(TAG + " encrypt ", " ,TOTALKEYLENGTH=" + this.keyLength);
        // The same two marker pairs are used for framing outgoing packets and for stripping
        // incoming ones.
        headerBytes[0] = 126;
        headerBytes[1] = 127;
        trailerBytes[0] = 122;
        trailerBytes[1] = 123;
        Log.e(TAG + " encrypt ", ",first2byte=" + bytesToDigits(headerBytes) + " ,lase2byte=" + bytesToDigits(trailerBytes));
    }

    @Override
    public void onDestroy() {
        // disconnect also posts a delayed finish of the activity, so it is skipped when the link
        // was never connected.
        if (this.connectionState != ConnectionState.False) {
            disconnect();
        }
        this.activity.stopService(new Intent(this.activity, SerialService.class));
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        try {
            // unbindService throws if the service is not bound, and that error is deliberately
            // swallowed here.
            this.activity.unbindService(this);
        } catch (Exception e) {
        }
        super.onDetach();
    }

    @Override
    public void onDataReceived(byte[] data) {
        String decryptedData = null;
        try {
            appendStatus("receive data= " + bytesToDigits(data));
            byte[] filteredByteArray;
            // The markers are found anywhere in the chunk, but bytes are always cut from the ends.
            // A 20-byte frame carrying both markers keeps its middle 16 bytes.
            if (Bytes.indexOf(data, headerBytes) == -1 && Bytes.indexOf(data, trailerBytes) == -1) {
                filteredByteArray = data;
            } else {
                if (Bytes.indexOf(data, headerBytes) != -1 && Bytes.indexOf(data, trailerBytes) != -1) {
                    filteredByteArray = Arrays.copyOfRange(data, 2, data.length - 2);
                    Log.e(TAG + " encrypt ", ",filteredByteArray~!=" + bytesToDigits(filteredByteArray));
                } else {
                    if (Bytes.indexOf(data, headerBytes) != -1) {
                        filteredByteArray = Arrays.copyOfRange(data, 2, data.length);
                        Log.e(TAG + " encrypt ", ",filteredByteArray~!=" + bytesToDigits(filteredByteArray));
                    } else {
                        filteredByteArray = data;
                    }
                    if (Bytes.indexOf(data, trailerBytes) != -1) {
                        filteredByteArray = Arrays.copyOfRange(filteredByteArray, 0, filteredByteArray.length - 2);
                        Log.e(TAG + " encrypt ", ",filteredByteArray~!=" + bytesToDigits(filteredByteArray));
                    }
                }
                Log.e(TAG + " encrypt ", ",Bytes.indexOf(resulten, first2byte)=" + Bytes.indexOf(this.encryptedData, this.headerBytes) + " ,Bytes.indexOf(resulten, lase2byte)=" + Bytes.indexOf(this.encryptedData, this.trailerBytes));
            }
            // The cipher input must be a whole number of 16-byte blocks. Otherwise doFinal throws,
            // the catch below logs it and the chunk is ignored.
            Arrays.copyOf(aesKey, 16);
            SecretKeySpec secretKeySpec = new SecretKeySpec(aesKey, "AES");
            Cipher instance = Cipher.getInstance("AES/ECB/NoPadding");
            instance.init(Cipher.DECRYPT_MODE, secretKeySpec);
            byte[] doFinal = instance.doFinal(filteredByteArray);
            appendStatus("decData= " + bytesToDigits(doFinal));
            // ISO-8859-1 maps each byte to one char and back unchanged, so only runs of four or
            // more zero bytes (block fill) are removed. Shorter zero runs stay in the data.
            byte[] decryptedString = new String(doFinal, StandardCharsets.ISO_8859_1).replaceAll("\\x00{4,}", "").getBytes(StandardCharsets.ISO_8859_1);
            Log.e(TAG + " encrypt ", "decryptedString=" + bytesToDigits(decryptedString));
            String decryptedHEX = bytesToHex(decryptedString);
            appendStatus("decData bytesToHex= " + decryptedHEX);

            // Rebuilds one char per byte (0..255) from the hex pairs. The bound cardinality minus
            // one never reads past the end, and bytesToHex always yields an even length anyway.
            char[] cArr = decryptedHEX.toCharArray();
            StringBuilder stringBuilder = new StringBuilder();
            int i = 0;
            while (i < cArr.length - 1) {
                stringBuilder.append((char) ((Character.digit(cArr[i], 16) * 16) + Character.digit(cArr[i + 1], 16)));
                i += 2;
            }
            decryptedData = stringBuilder.toString();
            appendStatus("decData HexToString= " + decryptedData);
            Log.e(TAG + " encrypt ", ",decryptedHEX=" + decryptedHEX + ",decryptedString=" + decryptedData);
        } catch (Exception e) {
            e.printStackTrace();
            String str = TAG + " encrypt ";
            Log.e(str, "decryptedCatch=" + e.toString());
            return;
        }

        // Removes the '~' and '!' wrappers and all spaces, so "~12345!" becomes "12345".
        String receiveString = decryptedData.replaceAll("~", "").replaceAll("!", "").trim().replaceAll(" ", "");
        receiveString.replaceAll("\\s+", " ");

        // The numeric path needs a non-empty, digits-only string under 19 characters. Under 19
        // digits always fits in a long, so Long.parseLong below cannot overflow. isDigitsOnly is
        // true for an empty string, which is why emptiness is checked first.
        if (receiveString.isEmpty() || receiveString.length() >= 19 || !TextUtils.isDigitsOnly(receiveString)) {
            this.receiveText.append(new String(data));
            // Text replies are tested in this order. "OK" is matched with contains, "Inv" and
            // "Alr" as prefixes, then "K,1", then "Fail". A reply holding both "K,1" and the Fail
            // text is therefore treated as an authorization failure.
            if (receiveString.contains("*527#OL;OpenLock;OK")) {
                this.lockStatusText.setText("State- Open");
                Button button = this.sendOpenButton;
                if (button != null) {
                    button.setEnabled(false);
                }
                Glide.with(this.activity).load(getResources().getDrawable(R.drawable.open)).into(this.logoView);
                Toast.makeText(this.activity, "Open Success", Toast.LENGTH_SHORT).show();
                try {
                    this.dbHelper = new DatabaseHelper(this.activity);
                    // Loads the stored array under "openedlockdetails", or starts an empty one. It
                    // appends one entry with the lock ID, activityFrom and the local time, and
                    // saves the array back. A JSONException skips only the save; the screen and
                    // toast updates above have already happened.
                    HashMap<String, String> openedLockDetails = this.dbHelper.getOpenedLockDetails();
                    String dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
                    JSONArray jSONArray = new JSONArray();
                    if (openedLockDetails.size() > 0) {
                        jSONArray = new JSONArray(openedLockDetails.get("openedlockdetails"));
                    }
                    JSONObject jSONObject = new JSONObject();
                    jSONObject.put("imei", this.ilockId);
                    jSONObject.put("auth", this.activityFrom);
                    jSONObject.put("date_time", dateTime);
                    jSONArray.put(jSONObject);
                    this.dbHelper.insertOpenedOrNot(jSONArray);
                    Log.e(TAG, "  instertopenedlock " + jSONArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                new Handler().postDelayed(new ShowStatusRunnable(this), 500);
            } else if (receiveString.startsWith("*527#OL;OpenLock;Inv")) {
                Toast.makeText(this.activity, "Invalid Password", Toast.LENGTH_SHORT).show();
            } else if (receiveString.startsWith("*527#OL;OpenLock;Alr")) {
                this.lockStatusText.setText("State- Open");
                Glide.with(this.activity).load(getResources().getDrawable(R.drawable.open)).into(this.logoView);
                Button button2 = this.sendOpenButton;
                if (button2 != null) {
                    button2.setEnabled(false);
                }
                Toast.makeText(this.activity, "Already Opened", Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(new UpdateStatusRunnable(this), 500);
            } else if (receiveString.contains("K,1")) {
                Toast.makeText(this.activity, "Authorization FAILED... ", Toast.LENGTH_LONG).show();
                new Handler().postDelayed(new ReconnectRunnable(this), 1000);
            } else if (receiveString.contains("*527#OL;OpenLock;Fail")) {
                this.lockStatusText.setText("State- Open Fail");
                Button button3 = this.sendOpenButton;
                if (button3 != null) {
                    button3.setEnabled(false);
                }
                Toast.makeText(this.activity, "Open Fail", Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(new RetryAuthRunnable(this), 1000);
            }
            // data.toString() prints the array's identity, not its contents. new String(data)
            // decodes the raw encrypted bytes with the default charset.
            String string = "Received Data: " + data.toString() + "Received Data String:" + new String(data);
            String str2 = TAG + " recive ,decimal";
            Log.e(str2, string);
            return;
        }

        // Numeric replies carry the encoded lock state, offset by lockCode.
        AppGradientTextView textView = this.statusText;
        if (textView != null) {
            textView.setText("Verifying Connection...");
        }
        long received = Long.parseLong(receiveString);
        if (this.lockCode > 0) {
            handleLockState(received, this.lockCode);
        } else {
            // The serial is read as hex after removing colons, so "AB:CD" gives 0xABCD = 43981.
            this.lockCode = Long.parseLong(this.lockSerial.replaceAll(":", ""), 16);
            handleLockState(received, this.lockCode);
        }
    }

    /**
     * Subtracts the key and reads the decimal digits by position. Digit 0 is the state, digits 1
     * to 3 are the battery and the rest are the lock ID. For example, received 10975215 minus key
     * 43981 gives "10931234", so the state is "1", the battery "093" and the ID "1234". A negative
     * difference puts '-' in the state slot, which falls into the closed branch.
     */
    public final void handleLockState(long received, long key) {
        String lockStatus;
        String decoded = String.valueOf(received - key);
        String stateDigit = "";
        String lockId = "";
        String batteryLevel = "";
        for (int i = 0; i < decoded.length(); i++) {
            if (i == 0) {
                stateDigit = String.valueOf(decoded.charAt(i));
            } else if (i <= 3) {
                batteryLevel = batteryLevel + decoded.charAt(i);
            } else {
                lockId = lockId + decoded.charAt(i);
            }
        }
        // The state decides the logo and the button before the ID check runs. So an open lock
        // always disconnects after 100 ms, even when the ID matches.
        if (stateDigit.equals("1")) {
            Toast.makeText(this.activity, "Already Opened", Toast.LENGTH_SHORT).show();
            Glide.with(this.activity).load(getResources().getDrawable(R.drawable.open)).into(this.logoView);
            Button button = this.sendOpenButton;
            if (button != null) {
                button.setEnabled(false);
            }
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    TerminalFragment.this.disconnect();
                }
            }, 100);
            lockStatus = "Open ";
        } else {
            Glide.with(this.activity).load(getResources().getDrawable(R.drawable.close)).into(this.logoView);
            Button button2 = this.sendOpenButton;
            if (button2 != null) {
                button2.setEnabled(true);
            }
            lockStatus = "Close ";
        }
        // Only a decoded ID equal to ilockId fills the labels and hides the loading layout. A
        // mismatch shows the failure and disconnects after 2 s.
        if (this.ilockId.equals(lockId)) {
            appendStatus("ILockid- " + lockId);
            appendStatus("State- " + lockStatus);
            appendStatus("Battery- " + batteryLevel + " %");
            this.lockIdText.setText("ILockid- " + lockId);
            this.lockStatusText.setText("State- " + lockStatus);
            this.batteryText.setText("Battery- " + batteryLevel + " %");
            this.loadingLayout.setVisibility(View.GONE);
        } else {
            AppGradientTextView textView = this.statusText;
            if (textView != null) {
                textView.setText("Verifying Connection Failed...");
            }
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    TerminalFragment.this.appendStatus("Access Denied");
                    TerminalFragment.this.disconnect();
                }
            }, 2000);
        }
        // Logs the raw difference and its decoded fields, separated by commas.
        StringBuilder sb3 = new StringBuilder();
        sb3.append(decoded);
        sb3.append(",");
        sb3.append(lockStatus);
        String str6 = ",";
        sb3.append(str6);
        sb3.append(batteryLevel);
        sb3.append("%");
        sb3.append(str6);
        sb3.append(lockId);
        String sb4 = sb3.toString();
        StringBuilder sb5 = new StringBuilder();
        sb5.append(TAG);
        sb5.append(" recive OpenClo,decimal");
        Log.e(sb5.toString(), sb4);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Looks up the views and sets the starting labels. handleLockState later replaces them and
        // hides the loading layout once a matching status arrives.
        this.rootView = inflater.inflate(
                R.layout.otp_fragment_terminal, container, false);
        this.receiveText = this.rootView.findViewById(R.id.receive_text);
        this.receiveText.setTextColor(getResources().getColor(R.color.colorRecieveText));
        this.receiveText.setMovementMethod(ScrollingMovementMethod.getInstance());

        this.loadingLayout = this.rootView.findViewById(R.id.loadings);
        this.loadingLayout.setVisibility(View.VISIBLE);
        this.statusText = this.rootView.findViewById(R.id.texts);

        TextView appNameTxt = this.rootView.findViewById(R.id.appname);
        appNameTxt.setText(MessageFormat.format("ILock-{0}", this.activityFrom));

        this.lockIdText = this.rootView.findViewById(R.id.lockidtxt);
        this.lockStatusText = this.rootView.findViewById(R.id.lockstatustxt);
        this.batteryText = this.rootView.findViewById(R.id.lockbatterytxt);
        this.logoView = this.rootView.findViewById(R.id.toplogo);
        this.connectedText = this.rootView.findViewById(R.id.lockconnectedtxt);
        this.accessRequestButton = this.rootView.findViewById(R.id.btn_accessreq);
        this.accessRequestButton.setVisibility(View.GONE);
        this.counterText = this.rootView.findViewById(R.id.txtcounter);
        this.counterText.setVisibility(View.GONE);

        AppCompatImageButton backImage = this.rootView.findViewById(R.id.topback);
        // Back goes through disconnect, which releases the link and then finishes the activity
        // after a delay.
        backImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                TerminalFragment.this.disconnect();
            }
        });

        TextView ilockIdTxt = this.rootView.findViewById(R.id.ilockid);
        if (!this.ilockId.equals("")) {
            ilockIdTxt.setText(MessageFormat.format("ILock ID - {0}", this.ilockId));
        } else {
            ilockIdTxt.setVisibility(View.GONE);
        }

        TextView sendTxt = this.rootView.findViewById(R.id.send_text);
        this.sendOpenButton = this.rootView.findViewById(R.id.btn_sendopen);
        // The button is disabled at once, so another tap cannot queue a second request while this
        // one is pending. The request is a Volley POST carrying ilockId and authToken, and its
        // result goes to the two listener objects.
        this.sendOpenButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Button button = TerminalFragment.this.sendOpenButton;
                if (button != null) {
                    button.setEnabled(false);
                }
                TerminalFragment terminalFragment = TerminalFragment.this;

                terminalFragment.loadingDialog.dialog.show();
                terminalFragment.loadingDialog.getInfoText().setText("Requesting Authorization...");

                OpenLockRequest strRequest = new OpenLockRequest(terminalFragment, Request.Method.POST, "http://server.example/api/Open/Index.php", new OpenLockResponseListener(terminalFragment),
                        new OpenLockErrorListener(terminalFragment), terminalFragment.ilockId, terminalFragment.authToken);

                // Allows a 75000 ms timeout, one retry and a backoff multiplier of 1.0. Caching is
                // turned off so every tap reaches the server.
                strRequest.setRetryPolicy(new DefaultRetryPolicy(25000 * 3, 1, 1.0f));
                strRequest.setShouldCache(false);
                AppController.getInstance().addToRequestQueue(strRequest, "req_Open_Lock");
            }
        });

        // These starting values stay until a verified status reply arrives.
        this.lockIdText.setText("ILockid- " + this.ilockId);
        this.lockStatusText.setText("State- Close");
        this.batteryText.setText("Battery- 93 %");
        return this.rootView;
    }

    /**
     * Marks the link down, disables the button and tears down the service and the link. After one
     * second it toasts, finishes the activity and calls onBackPressed. Any exception along the way
     * is swallowed, so callers cannot tell whether it succeeded.
     */
    public void disconnect() {
        try {
            this.connectionState = ConnectionState.False;
            AppGradientTextView textView = this.connectedText;
            if (textView != null) {
                textView.setText("BLE Disconnected");
            }
            AppGradientTextView textView2 = this.statusText;
            if (textView2 != null) {
                textView2.setText("BLE Disconnected...");
            }
            Button button = this.sendOpenButton;
            if (button != null) {
                button.setEnabled(false);
            }


            // Null checks keep a second call from disconnecting again, since bleLink is cleared
            // here. The service is disconnected only while a link exists.
            if (this.bleLink != null) {
                this.serialService.disconnect();
                this.bleLink.disconnect();
                this.bleLink = null;
            }

            // loadingDialog must already exist, which onCreate ensures.
            if (this.loadingDialog.dialog.isShowing()) {
                this.loadingDialog.dialog.dismiss();
            }
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    Toast.makeText(TerminalFragment.this.activity, "BLE Disconnected...", Toast.LENGTH_SHORT).show();
                    TerminalFragment.this.activity.finish();
                    TerminalFragment.this.activity.onBackPressed();
                }
            }, 1000);
        } catch (Exception e) {
        }
    }

    // service
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The connect step runs only if the fragment is already resumed. Otherwise firstConnect
        // stays true and onResume starts it once the service is bound.
        serialService = ((SerialService.LocalBinder) binder).getService();
        if (firstConnect && isResumed()) {
            firstConnect = false;
            activity.runOnUiThread(new DelayedConnectRunnable(this));
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        serialService = null;
    }

    // lifecycle
    @Override
    public void onStart() {
        super.onStart();
        // Re-registers this fragment as the listener of a bound service. Before binding completes,
        // startService keeps the service running independently of the binding; onDestroy stops it.
        if (serialService != null)
            serialService.attach(this);
        else
            activity.startService(new Intent(activity, SerialService.class));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Covers the case where the service bound before the fragment resumed.
        if (firstConnect && serialService != null) {
            firstConnect = false;
            activity.runOnUiThread(new DelayedConnectRunnable(this));
        }
    }

    @Override
    public void onStop() {
        // During a configuration change the retained fragment keeps listening, so the link is not
        // detached.
        if (serialService != null && !activity.isChangingConfigurations()) {
            serialService.detach();
        }
        super.onStop();
    }

    // Serial
    @Override
    public void onConnected() {
        // Marks the link usable and enables the button right away. The verification code is sent 2
        // s later.
        appendStatus("connected");
        this.connectionState = ConnectionState.True;

        AppGradientTextView textView = this.connectedText;
        if (textView != null) {
            textView.setText("BLE Connected");
        }

        Button button = this.sendOpenButton;
        if (button != null) {
            button.setEnabled(true);
        }

        AppGradientTextView statusTxt = this.statusText;
        if (statusTxt != null) {
            statusTxt.setText("BLE Connected...");
        }

        new Handler().postDelayed(new Runnable() {
            public void run() {
                try {
                    AppGradientTextView statusTxt = TerminalFragment.this.statusText;
                    if (statusTxt != null) {
                        statusTxt.setText("Verifying Connection...");
                    }
                    String mobileNo;
                    // The mobile number comes from the user data loaded in onCreate. Failing that,
                    // it comes from the login user, and is cached in mobileNumber. With neither,
                    // it stays empty and the parse below fails.
                    if (!TerminalFragment.this.mobileNumber.equals("")) {
                        mobileNo = TerminalFragment.this.mobileNumber;
                    } else {
                        TerminalFragment.this.dbHelper = new DatabaseHelper(TerminalFragment.this.activity);
                        HashMap<String, String> loginDetails = TerminalFragment.this.dbHelper.getLoginUser();
                        if (loginDetails.size() > 0) {
                            mobileNo = loginDetails.get("mobile");
                            TerminalFragment terminalFragment = TerminalFragment.this;
                            terminalFragment.mobileNumber = mobileNo;

                        } else {
                            mobileNo = "";
                        }
                    }

                    // Both parts are lockCode plus a decimal value, with the ID part first. For
                    // example, lockCode 43981, ID 1234 and mobile 9000000000 give "45215" +
                    // "9000043981". The code is wrapped in '~' and '!' before encryption, matching
                    // the characters onDataReceived strips.
                    TerminalFragment.this.lockCode = Long.parseLong(TerminalFragment.this.lockSerial.replaceAll(":", ""), 16);
                    String mobilePart = String.valueOf(TerminalFragment.this.lockCode + Long.parseLong(mobileNo.trim()));
                    String lockIdPart = String.valueOf(TerminalFragment.this.lockCode + Long.parseLong(TerminalFragment.this.ilockId.trim()));
                    String verifyCode = lockIdPart + mobilePart;
                    TerminalFragment.this.encryptedData = TerminalFragment.this.encryptCommand("~" + verifyCode + "!");
                    Log.e(TAG + " encrypt ", ",encryptedString=" + TerminalFragment.this.bytesToDigits(TerminalFragment.this.encryptedData));
                    SpannableStringBuilder spn = new SpannableStringBuilder(TerminalFragment.this.bytesToDigits(TerminalFragment.this.encryptedData));
                    spn.setSpan(new ForegroundColorSpan(TerminalFragment.this.getResources().getColor(R.color.informationPrimaryDark)), 0, spn.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    TerminalFragment.this.receiveText.append(spn);
                    TerminalFragment.this.bleLink.write(TerminalFragment.this.encryptedData);
                } catch (Exception e2) {
                    String str2 = TerminalFragment.TAG;
                    Log.e(str2 + "converterror", e2.toString());
                    // Only parse errors (empty mobile number, non-numeric ID, non-hex serial)
                    // count as a failed connection. Their messages are not the retry codes, so the
                    // failure ends in disconnect. Other exceptions are only logged.
                    if (e2 instanceof NumberFormatException) {
                        TerminalFragment.this.onConnectionFailed(e2);
                    }
                }
            }
        }, 2000);
    }

    @Override
    public void onConnectionFailed(Exception e) {
        appendStatus("connection failed: " + e.getMessage());
        String str2 = TAG + " connectionss failed :";
        Log.e(str2, e.getMessage().toString());
        if (e.getMessage().equals("133") || e.getMessage().equals("8")) {
            int i = this.retryCount;

            // retryCount is shared with onConnectionLost, so the limit of three applies to both
            // together.
            if (i < 3) {
                this.retryCount = i + 1;
                AppGradientTextView textView = this.connectedText;
                if (textView != null) {
                    textView.setText("Connection Failed: Retry: " + this.retryCount);
                }

                AppGradientTextView textView2 = this.statusText;
                if (textView2 != null) {
                    textView2.setText("Connection Failed: Retry: " + this.retryCount);
                }

                // Sleeping on a separate thread keeps the UI thread free. The hop back through
                // runOnUiThread gives retryConnect the Looper its Handler needs.
                new Thread() {
                    public void run() {
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                        }
                        TerminalFragment.this.activity.runOnUiThread(new Runnable() {
                            public void run() {
                                TerminalFragment.retryConnect(TerminalFragment.this);
                            }
                        });
                    }
                }.start();
                Toast.makeText(this.activity, "State:" + e.getMessage() + " , Retry: " + this.retryCount, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        Toast.makeText(this.activity, "State:" + e, Toast.LENGTH_SHORT).show();
        disconnect();
    }

    @Override
    public void onConnectionLost(Exception e) {

        appendStatus("connection lost: " + e.getMessage());
        String str2 = TAG + " connectionss lost :";
        Log.e(str2, e.getMessage().toString());
        if (e.getMessage().equals("133") || e.getMessage().equals("8")) {
            int i = this.retryCount;
            if (i < 3) {
                this.retryCount = i + 1;
                AppGradientTextView textView = this.connectedText;
                if (textView != null) {
                    textView.setText("Connection Lost: Retry: " + this.retryCount);
                }
                AppGradientTextView textView2 = this.statusText;
                if (textView2 != null) {
                    textView2.setText("Connection Lost: Retry: " + this.retryCount);
                }
                new Thread() {
                    public void run() {
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                        }
                        TerminalFragment.this.activity.runOnUiThread(new Runnable() {
                            public void run() {
                                TerminalFragment.retryConnect(TerminalFragment.this);
                            }
                        });
                    }
                }.start();
                Toast.makeText(this.activity, "State:" + e.getMessage() + " , Retry: " + this.retryCount, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // Reaching this point means either a non-retry error or exhausted retries, so the session
        // is closed.
        Toast.makeText(this.activity, "State:" + e, Toast.LENGTH_SHORT).show();
        disconnect();
    }

}
