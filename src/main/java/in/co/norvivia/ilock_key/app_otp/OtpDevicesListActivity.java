/*
 * Scans for Bluetooth LE locks, lists the matches with their signal strength, and hands the chosen
 * one to ListBleActivity with its address, its name with every "IL" removed and the origin label
 * this screen was given. The lock ID and origin label come from the intent. With an ID, only
 * devices whose names contain it are listed, and the first match stops the scan and, once per
 * screen, clicks the top row. Without an ID, every device whose name starts with "IL" is listed.
 * The scanning flag, the timeout on scanHandler and the adapter are shared by the lifecycle
 * methods, the scan callback and the timeout; onCreate starts the first scan, onResume rebuilds
 * the list and restarts scanning, and onPause stops it and empties the list.
 */
package in.co.norvivia.ilock_key.app_otp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.lock.otp.OtpBackClickListener;
import app.lock.otp.OtpItemClickListener;
import app.lock.otp.OtpToggleClickListener;
import app.bluetooth.api.BluetoothDeviceInfo;
import app.bluetooth.impl.BluetoothDeviceInfoImpl;
import app.db.DatabaseHelper;

import in.co.norvivia.ilock_key.R;
import in.co.norvivia.ilock_key.app_list.ListBleActivity;
import in.co.norvivia.ilock_key.util.MyTextView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class OtpDevicesListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener{
    public static final String TAG = OtpDevicesListActivity.class.getSimpleName();
    /**
     * Created only when the intent carries extras.
     */
    public DatabaseHelper databaseHelper;

    public BluetoothAdapter bluetoothAdapter;
    /**
     * True while a scan is meant to run; the timeout and the delayed start in startScan check it,
     * so clearing it turns their pending work into no-ops.
     */
    public boolean scanning;
    /**
     * Runs the timeout of the current scan; a new scan drops the timeout left by an earlier one.
     */
    public Handler scanHandler = new Handler();
    /**
     * Set when the location permission is denied, so the resume that follows the answer does not
     * ask again.
     */
    public boolean locationDenied;

    public ListView listView;
    public DeviceListAdapter adapter;

    public TextView loadingText;
    public LinearLayout loadingView;

    public AppCompatImageButton backButton;
    public MyTextView scanButton;
    /**
     * Name of the last matched device with every "IL" removed, e.g. "IL8801" becomes "8801";
     * ListBleActivity receives it as "ilockid".
     */
    public String foundLockId = "";
    public String ilockId = "", activityFrom = "";
    /**
     * Goes from 0 to 1 on the first scan and stays there, so startScan can tell the first start
     * from later ones.
     */
    public int scanStartCount = 0;
    /**
     * Counted on each match while an ID is set; only the first match clicks the top row on its
     * own.
     */
    public int autoSelectCount = 0;

    @Override
    public void onBackPressed() {
        getOnBackPressedDispatcher().onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.otp_auto_activity_devices);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Use this check to determine whether BLE is supported on the device. Then
        // you can selectively disable BLE-related features.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setElevation(10);
        }
        getDelegate().setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        scanButton = ((MyTextView) findViewById(R.id.scan));
        backButton = ((AppCompatImageButton) findViewById(R.id.topback));
        scanButton.setOnClickListener(new OtpToggleClickListener(this));
        backButton.setOnClickListener(new OtpBackClickListener(this));

        // Without extras the ID and origin stay empty, so every IL-named device is listed, the
        // title reads "ILock-" and the ID line is hidden.
        if (getIntent().getExtras() != null) {
            ilockId = getIntent().getExtras().getString("ilockid");
            activityFrom = getIntent().getExtras().getString("ActivityFrom");
            // Every "IL" in the ID is removed, e.g. "IL880" becomes "880".
            foundLockId = ilockId.replaceAll("IL", "");
            databaseHelper = new DatabaseHelper(this);
            HashMap<String, String> user = databaseHelper.getInsertUserData();
            if(user.size() > 0) {
                String token = user.get("token");
            }
            // A non-empty ID that does not start with "880" is rejected; the screen closes 5000 ms
            // later, and the scan started below runs until then.
            if (!ilockId.isEmpty() && !ilockId.startsWith("880")) {
                Toast.makeText(this, "Not A Valid QRcode", Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        OtpDevicesListActivity.this.finish();
                    }
                }, 5000);
            }
        } else {
            Toast.makeText(this, "Values Are Missing..", Toast.LENGTH_SHORT).show();
        }

        AppCompatImageButton backButton = findViewById(R.id.topback);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        loadingText = (TextView) findViewById(R.id.text_view);
        loadingView = (LinearLayout) findViewById(R.id.loadingview);

        TextView appNameText = findViewById(R.id.appname);
        // For an origin label X this shows "ILock-X".
        appNameText.setText(MessageFormat.format("ILock-{0}", activityFrom));

        TextView ilockIdText = findViewById(R.id.ilockid);
        if (!ilockId.equals("")) {
            ilockIdText.setText(MessageFormat.format("ILock ID-{0}", ilockId));
        } else {
            ilockIdText.setVisibility(View.GONE);
        }

        // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
        // BluetoothAdapter through BluetoothManager.
        final BluetoothManager btManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = btManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (bluetoothAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Starts scanning, or asks for the location permission first; the list adapter that scan
        // results feed is created in onResume.
        setScanningState(true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Ignores a position past the current list, which onPause can empty.
        if (adapter.getCount() > position) {
            Log.d(TAG, "onListItemClick");
            final BluetoothDeviceInfo info = adapter.devices.get(position);
            // Clearing the flag here also makes the pending timeout do nothing, because it checks
            // the flag before acting.
            if (scanning) {
                bluetoothAdapter.stopLeScan(scanCallback);
                scanning = false;
            }
            foundLockId = info.getName().replaceAll("IL", "");
            // The hand-over waits 1000 ms, then opens ListBleActivity with the address, stripped
            // ID and origin, and closes this screen so back does not return to the scan.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent i = new Intent(OtpDevicesListActivity.this, ListBleActivity.class);
                    Log.w(TAG, "Putting device " + (info == null));
                    i.putExtra("deviceaddress", info.getAddress());
                    i.putExtra("ilockid", foundLockId);
                    i.putExtra("ActivityFrom", activityFrom);
                    startActivity(i);
                    finish();
                }
            }, 1000);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping on pause keeps the scan from running while the screen is hidden; onResume
        // starts a new one.
        setScanningState(false);
        adapter.devices.clear();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Asks the system to turn Bluetooth on under request code 1; onActivityResult closes the
        // screen if the user declines.
        if (!bluetoothAdapter.isEnabled()) {
            if (!bluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 1);
            }
        }

        // A fresh adapter on each resume means results from before the pause are not shown again,
        // and onItemClick reads from the list now on screen.
        adapter = new DeviceListAdapter();
        listView = (ListView) findViewById(R.id.lvDevices);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this); // OnItemClick event handler

        // A denied location permission is not asked again on the resume that follows the answer.
        if (!scanning && !locationDenied) {
            setScanningState(true);
        }
        // Reset after the check, so any later resume asks for the permission again.
        locationDenied = false;
    }

    /**
     * Switches scanning on or off together with the loading views and the toggle label. Turning it
     * on sets the scanning flag only through startScan, which runs at once if coarse location is
     * granted, or later from onRequestPermissionsResult under code 255. Turning it off clears the
     * flag before stopping the scan, so a pending timeout or delayed start sees scanning as off.
     */
    public final void setScanningState(boolean scanning) {
        if (scanning) {

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                startScan();
            } else {
                requestPermissions(
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        255);
            }
            loadingView.setVisibility(View.VISIBLE);
            loadingText.setVisibility(View.VISIBLE);

            scanButton.setText(R.string.menu_stop);
        } else {
            scanButton.setText(R.string.menu_scan);
            loadingText.setVisibility(View.INVISIBLE);
            loadingView.setVisibility(View.INVISIBLE);
            this.scanning = false;
            bluetoothAdapter.stopLeScan(scanCallback);
        }
        invalidateOptionsMenu();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // User chose not to enable Bluetooth.
        if (requestCode == 1 && resultCode == Activity.RESULT_CANCELED) {
            finish();
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // A grant starts the scan directly rather than through setScanningState, because the
        // loading views and label were already switched when the permission was requested.
        switch (requestCode) {
            case 255: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startScan();
                } else {
                    Toast.makeText(this, R.string.location_permission_toast, Toast.LENGTH_LONG).show();
                    locationDenied = true;
                }
                return;
            }
        }
    }

    /**
     * Each start replaces the pending timeout with one of 12000 ms; if scanning is still on then,
     * it stops, clicks the first row when an ID was requested, or reports that nothing was found.
     */
    public final void startScan() {
        // Stops scanning after a pre-defined scan period.
        scanHandler.removeCallbacksAndMessages(null);
        scanHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (scanning) {
                    setScanningState(false);
                    // Without an ID, the devices found stay listed for the user to pick.
                    if (adapter.getCount() > 0) {
                        if (!ilockId.equals("")) {
                            // Clicking a freshly built row for position 0 runs the row listener
                            // set in getView, just as a tap would.
                            listView.getAdapter().getView(0, null, null).performClick();
                        }
                    } else {
                        Toast.makeText(OtpDevicesListActivity.this, "Device Not Found", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }, 12000);
        // Set before the start below, so the delayed start sees the scan as on.
        scanning = true;
        // Only the very first scan starts at once; every later start waits 500 ms, and is dropped
        // if the scan was stopped meanwhile.
        if (scanStartCount == 0) {
            bluetoothAdapter.startLeScan(scanCallback);
            scanStartCount++;
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (scanning) bluetoothAdapter.startLeScan(scanCallback);
                }
            }, 500);
        }
    }

    /**
     * Adapter for holding devices found through scanning.
     */
    public class DeviceListAdapter extends BaseAdapter {

        // This map will hold the RSSI values for each device
        public HashMap<BluetoothDeviceInfo, Integer> rssiMap = new HashMap<>();

        // Keeps the order in which the devices are shown in the list
        public ArrayList<BluetoothDeviceInfo> devices;

        public LayoutInflater inflater;
        public OtpDevicesListActivity activity = OtpDevicesListActivity.this;

        public DeviceListAdapter() {
            super();
            devices = new ArrayList<>();
            inflater = OtpDevicesListActivity.this.getLayoutInflater();
        }

        /**
         * Records the device's signal strength and appends it to the list once. For example, a
         * stored -60 and a new -65 differ by 5 and are ignored, while -75 differs by 15 and
         * replaces the stored value. A new device always gets an rssiMap entry here, so getView
         * finds one for every listed device.
         */
        public void addOrUpdateDevice(BluetoothDeviceInfo device, int rssi) {
            // Only refresh when the device is new or its RSSI changed by more than 10
            if (!rssiMap.containsKey(device) || Math.abs(rssiMap.get(device) - rssi) > 10) {
                rssiMap.put(device, rssi);
                notifyDataSetChanged();
            }

            // Duplicates are decided by the equality of the device info objects, so an equal
            // device is not added a second time.
            if (!devices.contains(device)) {
                devices.add(device);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int idx) {
            return devices.get(idx);
        }

        @Override
        public long getItemId(int idx) {
            // Row ids are simply positions in the devices list.
            return idx;
        }

        @SuppressLint("SetTextI18n")
        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // General ListView optimization code.
            final BluetoothDeviceInfo device = devices.get(position);

            if (view == null) {
                view = inflater.inflate(R.layout.otp_auto_listitem_device, null);
                viewHolder = new ViewHolder();
                viewHolder.rssiText = (TextView) view.findViewById(R.id.device_rssi);
                viewHolder.nameText = (TextView) view.findViewById(R.id.device_name);
                viewHolder.addressText = (TextView) view.findViewById(R.id.device_address);
                viewHolder.bondedText = (TextView) view.findViewById(R.id.device_bonded);
                viewHolder.icon = (ImageView) view.findViewById(R.id.img_rssi);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            // A new listener is set on every bind, so a recycled view always carries the position
            // it now shows.
            view.setOnClickListener(new OtpItemClickListener(this, view, position));
            final String deviceName = device.getName();
            final String deviceAddress = device.getAddress();
            // A missing or empty name hides the name line but keeps its space, as INVISIBLE does.
            if (deviceName != null && deviceName.length() > 0) {
                viewHolder.nameText.setText(deviceName);
                viewHolder.nameText.setVisibility(View.VISIBLE);
                viewHolder.addressText.setTypeface(null, Typeface.NORMAL);
            } else {
                viewHolder.nameText.setVisibility(View.INVISIBLE);
            }
            viewHolder.addressText.setText(deviceAddress);

            // Other bond states leave the bonded label as a recycled view last had it.
            switch (device.getBondState()) {
                case BluetoothDevice.BOND_BONDING:
                    viewHolder.bondedText.setText(R.string.bonding_state);
                    viewHolder.bondedText.setVisibility(View.VISIBLE);
                    break;
                case BluetoothDevice.BOND_BONDED:
                    viewHolder.bondedText.setText(R.string.bonded_state);
                    viewHolder.bondedText.setVisibility(View.VISIBLE);
                    break;
                case BluetoothDevice.BOND_NONE:
                    viewHolder.bondedText.setVisibility(View.INVISIBLE);
                    break;
                default:
                    break;
            }
            // Every listed device has an entry here, put there by addOrUpdateDevice.
            int rssi = rssiMap.get(device);
            viewHolder.rssiText.setText(String.format("%s dBm", String.valueOf(rssi)));

            // For example, -90 dBm is below -85 but above -100, so it shows indicator 1; -55 dBm
            // is not below -55, so it shows indicator 4.
            if (rssi <= -100) {
                viewHolder.icon.setImageResource(R.drawable.signal_indicator_0);
            } else if (rssi < -85) {
                viewHolder.icon.setImageResource(R.drawable.signal_indicator_1);
            } else if (rssi < -70) {
                viewHolder.icon.setImageResource(R.drawable.signal_indicator_2);
            } else if (rssi < -55) {
                viewHolder.icon.setImageResource(R.drawable.signal_indicator_3);
            } else {
                viewHolder.icon.setImageResource(R.drawable.signal_indicator_4);
            }
            return view;
        }
    }

    /**
     * Holds a row's child views in the row's tag, so rebinding skips the lookups by id.
     */
    public static class ViewHolder {
        public ImageView icon;
        public TextView rssiText;
        public TextView nameText;
        public TextView addressText;
        public TextView bondedText;
    }

    // Device scan callback.
    public BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice bluetoothDevice, final int rssi, byte[] scanRecord) {
            // Each result is handled on the UI thread, where the adapter and list views are used.
            OtpDevicesListActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Devices without a name are skipped.
                        if (bluetoothDevice.getName() != null) {
                            if (!ilockId.equals("")) {
                                // The whole ID must appear in all-lower or all-upper case; for ID
                                // "il880", names containing "il880" or "IL880" match, but "Il880"
                                // does not.
                                if (bluetoothDevice.getName().contains(ilockId.toLowerCase()) || bluetoothDevice.getName().contains(ilockId.toUpperCase())) {
                                    foundLockId = bluetoothDevice.getName();
                                    adapter.addOrUpdateDevice(new BluetoothDeviceInfoImpl(bluetoothDevice), rssi);
                                    // Stopping on the first match also makes the pending timeout
                                    // do nothing.
                                    if (scanning) {
                                        bluetoothAdapter.stopLeScan(scanCallback);
                                        scanning = false;
                                    }
                                    foundLockId = bluetoothDevice.getName().replaceAll("IL", "");
                                    android.util.Log.w(TAG, " ilockid -- " + foundLockId);
                                    if (adapter.getCount() > 0) {
                                        // Only the first match in the life of this screen triggers
                                        // the automatic click.
                                        if (autoSelectCount == 0)
                                            listView.getAdapter().getView(0, null, null).performClick();
                                        autoSelectCount++;
                                    } else {
                                        Toast.makeText(OtpDevicesListActivity.this, "Device Not Found", Toast.LENGTH_SHORT).show();
                                        finish();
                                    }
                                }
                            } else {
                                // Without an ID, each device whose name begins with "IL" is
                                // listed, and the scan runs on until the timeout.
                                if (bluetoothDevice.getName().startsWith("IL")) {
                                    foundLockId = bluetoothDevice.getName().replaceAll("IL", "");
                                    adapter.addOrUpdateDevice(new BluetoothDeviceInfoImpl(bluetoothDevice), rssi);
                                    android.util.Log.w(TAG, " ilockid - " + foundLockId);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // An exception while handling one result is logged and that result
                        // dropped; later results are still handled.
                        Log.e(TAG, e.toString());
                    }

                }
            });
        }
    };
}
