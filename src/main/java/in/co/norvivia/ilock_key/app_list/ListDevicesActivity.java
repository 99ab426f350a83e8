/*
 * Scans for nearby Bluetooth LE devices, keeps only those whose advertised name starts with "IL",
 * and lists each with its address, bond state and signal strength. onCreate wires the toolbar
 * buttons and starts a scan. onResume builds a fresh DeviceAdapter for the ListView and restarts
 * scanning, and onPause stops the scan and empties the list. Scan results are moved to the UI
 * thread and passed to DeviceAdapter.updateDevice, and a Runnable on scanHandler ends each scan
 * after 10 seconds. Tapping a row stops the scan, opens ListBleActivity with the device address,
 * lock id and origin, and finishes this screen.
 */
package in.co.norvivia.ilock_key.app_list;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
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

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import androidx.appcompat.app.AppCompatActivity;

import app.bluetooth.api.BluetoothDeviceInfo;
import app.bluetooth.impl.BluetoothDeviceInfoImpl;
import app.ble.lockterminal.ScanToggleClickListener;
import app.ble.lockterminal.BackClickListener;
import app.ble.lockterminal.ListItemClickListener;

import in.co.norvivia.ilock_key.R;
import in.co.norvivia.ilock_key.util.MyTextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This Activity can be used to scan for and display Bluetooth devices.
 */
public class ListDevicesActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    public static final String TAG = ListDevicesActivity.class.getSimpleName();

    /**
     * The permission request code for BLE scanning.
     */
    private static final int REQUEST_CODE_LOCATION = 0xFF;

    /**
     * The BluetoothAdapter used within this Activity.
     */
    public BluetoothAdapter bluetoothAdapter;

    /**
     * Callback for scanned devices, see {@link #startScan()} and {@link #setScanning(boolean)}.
     */
    public BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
            // The update runs on the UI thread because it changes the list behind the ListView and
            // calls notifyDataSetChanged.
            ListDevicesActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if(device.getName()!= null) {
                            if (device.getName().startsWith("IL")) {
                                // replaceAll removes every "IL" in the name, not just the prefix:
                                // "IL0042" gives "0042" and "IL12IL3" gives "123". The field keeps
                                // the id of whichever matching device was reported last;
                                // onItemClick works it out again for the tapped device.
                                ilockId = device.getName().replaceAll("IL", "");
                                ListDevicesActivity.this.deviceAdapter.updateDevice(new BluetoothDeviceInfoImpl(device), rssi);
                            }
                        }
                    } catch (Exception e) {
                        // Any exception in the update, for example while deviceAdapter is still
                        // null, is logged and not thrown.
                        Log.e(TAG, e.toString());
                    }
                }
            });
        }
    };

    /**
     * The DeviceAdapter for filling the ListView with Bluetooth devices.
     */
    public DeviceAdapter deviceAdapter;
    /**
     * Rebound to the lvDevices view on every onResume, together with a new adapter.
     */
    public ListView deviceList;

    /**
     * Flag indicating if this ListDevicesActivity instance is currently scanning or not.
     */
    public boolean scanning;

    /**
     * Runs the stop of the current scan; a new scan drops the stop left by an earlier one.
     */
    public Handler scanHandler = new Handler();

    /**
     * Set when the location permission is denied, so the resume that follows the answer does not
     * ask again.
     */
    public boolean locationDenied;

    public MyTextView scanButton;
    public AppCompatImageButton backButton;
    public String ilockId = "";
    public String activityFrom = "";
    public LinearLayout loadingView;
    public TextView loadingText;
    public static long lastBackPressTime;
    @Override
    public void onBackPressed() {
        // lastBackPressTime is static, so the two-second window carries over to a new instance. A
        // first press at time 0 shows the toast; a second press at 1500 ms passes 0 + 2000 > 1500
        // and goes back, while one at 2500 ms shows the toast again and restarts the window.
        if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
            getOnBackPressedDispatcher().onBackPressed();
        } else {
            Toast.makeText(getBaseContext(), "Press Once Again to Go Back!", Toast.LENGTH_SHORT).show();
        }

        lastBackPressTime = System.currentTimeMillis();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_devices_activity);
        getWindow().setSoftInputMode( WindowManager.LayoutParams.
                SOFT_INPUT_STATE_HIDDEN);
        // make sure the device supports BLE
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

        scanButton = (MyTextView) findViewById(R.id.scan);
        backButton = (AppCompatImageButton) findViewById(R.id.topback);
        scanButton.setOnClickListener(new ScanToggleClickListener(this));
        backButton.setOnClickListener(new BackClickListener(this));

        loadingView = (LinearLayout) findViewById(R.id.loadingview);
        loadingText = (TextView)findViewById(R.id.text_view);
        // Without extras, ilockId and activityFrom stay empty, and activityFrom is later sent
        // unchanged to ListBleActivity.
        if(getIntent().getExtras() != null) {
            ilockId = getIntent().getExtras().getString("ilockid");
            activityFrom = getIntent().getExtras().getString("ActivityFrom");
        }else
            Toast.makeText(this, "Values Are Missing..", Toast.LENGTH_SHORT).show();


        // initialize the bluetooth adapter
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        this.bluetoothAdapter = bluetoothManager.getAdapter();
        if (this.bluetoothAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // When the permission is already granted, startScan sets scanning to true, so the
        // setScanning call in onResume is skipped and the scan is not started twice.
        setScanning(true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // get the respective device
        if(deviceAdapter.getCount() > position) {
            Log.d(TAG, "onListItemClick");
            BluetoothDeviceInfo device = this.deviceAdapter.devices.get(position);

            // cancel running scan
            if (this.scanning) {
                // Stopping here bypasses setScanning, so the button label and loading views are
                // not reset; the activity finishes right afterwards.
                this.bluetoothAdapter.stopLeScan(this.leScanCallback);
                this.scanning = false;
            }
            // Strips "IL" in the same way as the scan callback, but from the tapped device's name.
            ilockId = device.getName().replaceAll("IL", "");
            // open the terminal for the selected device
            Intent intent = new Intent(this, ListBleActivity.class);
            Log.w(TAG, "Putting device " + String.valueOf(false));
            // These extra keys match the ones ListBleActivity reads in its onCreate.
            intent.putExtra("deviceaddress", device.getAddress());
            intent.putExtra("ilockid", ilockId);
            intent.putExtra("ActivityFrom", activityFrom);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // stop scanning if the application is paused
        setScanning(false);
        // Only this adapter's device list is emptied; onResume replaces the whole adapter,
        // including its RSSI map.
        deviceAdapter.devices.clear();
    }

    @Override
    public void onResume() {
        super.onResume();

        // If Bluetooth is off, the system enable dialog is shown with request code 1; cancelling
        // it finishes this activity in onActivityResult.
        if (!this.bluetoothAdapter.isEnabled()) {
            if (!this.bluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 1);
            }
        }

        // recreate the data adapter etc.
        this.deviceAdapter = new DeviceAdapter();
        this.deviceList = (ListView) findViewById(R.id.lvDevices);
        this.deviceList.setAdapter(this.deviceAdapter);
        this.deviceList.setOnItemClickListener(this);

        // start the scan if not already in progress, unless the location permission was just denied
        if (!this.scanning && !this.locationDenied) {
            setScanning(true);
        }
        // Cleared after one skipped resume, so coming back to the screen later asks for the
        // permission again.
        this.locationDenied = false;
    }

    /**
     * Sets the scanning mode and starts/ stops the scan.
     *
     * @param enabled {@code true} if the scan should be started, otherwise {@code false}.
     */
    public final void setScanning(boolean enabled) {
        // With the permission granted the scan starts at once; otherwise the request is made and
        // onRequestPermissionsResult starts the scan if it is granted. The loading views and the
        // Stop label are shown in both cases.
        if (enabled) {
            // check location permission
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                startScan();
            } else {
                requestPermissions(
                        new String[]{ Manifest.permission.ACCESS_COARSE_LOCATION },
                        REQUEST_CODE_LOCATION);
            }
            loadingView.setVisibility(View.VISIBLE);
            loadingText.setVisibility(View.VISIBLE);
            scanButton.setText(R.string.menu_stop);
        } else {
            this.scanButton.setText(R.string.menu_scan);
            loadingView.setVisibility(View.INVISIBLE);
            loadingText.setVisibility(View.INVISIBLE);
            this.scanning = false;
            // The pending stop Runnable stays posted, but it checks scanning first and does
            // nothing once this has set it to false.
            this.bluetoothAdapter.stopLeScan(this.leScanCallback);
        }
        invalidateOptionsMenu();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the Bluetooth enable request made in onResume.
        if (requestCode == 1 && resultCode == RESULT_CANCELED) {
            finish();
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /* Check if we have ACCESS_COARSE_LOCATION permissions */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_LOCATION: {
                // An empty grantResults array, which Android delivers when the request is
                // interrupted, is handled as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startScan();
                } else {
                    Toast.makeText(this, R.string.location_permission_toast, Toast.LENGTH_LONG).show();
                    locationDenied = true;
                }
            }
        }
    }

    /**
     * Starts BLE scanning. A Runnable is posted to stop scanning after 10 seconds.
     */
    public final void startScan() {

        // stop scanning after a certain time
        scanHandler.removeCallbacksAndMessages(null);
        // Only the newest scan's 10000 ms timer can fire, so a scan restarted after 8 seconds
        // still runs a full 10 seconds.
        scanHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (ListDevicesActivity.this.scanning) {
                    setScanning(false);
                    // The "Device Not Found" toast appears only when no "IL" device was added to
                    // the adapter during this scan.
                    if(deviceAdapter.getCount() <= 0)
                        Toast.makeText(ListDevicesActivity.this, "Device Not Found", Toast.LENGTH_SHORT).show();
                }
            }
        }, 10000L);

        // start scanning
        this.scanning = true;
        this.bluetoothAdapter.startLeScan(this.leScanCallback);
    }

    /**
     * A DeviceAdapter holds the Bluetooth devices found during a scan
     * together with their signal strength.
     */
    public class DeviceAdapter extends BaseAdapter {
        public LayoutInflater inflater;
        /**
         * Holds the last recorded RSSI for each device; a row's value only changes when the signal
         * moves by more than 10 dBm.
         */
        public HashMap<BluetoothDeviceInfo, Integer> rssiMap = new HashMap<>();
        public ArrayList<BluetoothDeviceInfo> devices = new ArrayList<>();
        public ListDevicesActivity activity = ListDevicesActivity.this;

        public DeviceAdapter() {
            this.inflater = ListDevicesActivity.this.getLayoutInflater();
        }

        public void updateDevice(BluetoothDeviceInfo device, int rssi) {
            // With -60 stored, a reading of -68 (a difference of 8) is ignored, while -72 (a
            // difference of 12) replaces it and refreshes the list. Each callback wraps the device
            // in a new BluetoothDeviceInfoImpl, so lookups depend on that class's equals and
            // hashCode.
            if (!this.rssiMap.containsKey(device) || Math.abs(this.rssiMap.get(device) - rssi) > 10) {
                this.rssiMap.put(device, rssi);
                this.notifyDataSetChanged();
            }

            // contains uses the same equality, so a device is listed once however often it is
            // reported, in the order it was first seen.
            if (!this.devices.contains(device)) {
                this.devices.add(device);
                this.notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return this.devices.size();
        }

        @Override
        public Object getItem(int position) {
            return this.devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // updateDevice only appends devices, so a position keeps the same device until the
            // list is cleared.
            return position;
        }

        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder viewHolder;
            BluetoothDeviceInfo device = this.devices.get(position);

            // General ListView optimization code.
            if (view == null) {
                view = this.inflater.inflate(R.layout.list_item_device, null);

                // A new row stores its child views in a ViewHolder tag, so a recycled row skips
                // the findViewById calls.
                viewHolder = new ViewHolder();
                viewHolder.rssiText = (TextView) view.findViewById(R.id.device_rssi);
                viewHolder.nameText = (TextView) view.findViewById(R.id.device_name);
                viewHolder.addressText = (TextView) view.findViewById(R.id.device_address);
                viewHolder.bondedText = (TextView) view.findViewById(R.id.device_bonded);
                viewHolder.rssiIcon = (ImageView) view.findViewById(R.id.img_rssi);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            // A new listener is attached on every bind with the current position, so a recycled
            // row reports the position it now shows.
            view.setOnClickListener(new ListItemClickListener(DeviceAdapter.this,view,position));
            String deviceName = device.getName();
            String deviceAddress = device.getAddress();

            // Unnamed devices hide the name view, although rows added by the scan callback always
            // have a name starting with "IL".
            if (deviceName != null && deviceName.length() > 0) {
                viewHolder.nameText.setText(deviceName);
                viewHolder.nameText.setVisibility(View.VISIBLE);
                viewHolder.addressText.setTypeface(null, Typeface.NORMAL);
            } else {
                viewHolder.nameText.setVisibility(View.INVISIBLE);
            }
            viewHolder.addressText.setText(deviceAddress);

            switch (device.getBondState()) {
                case BluetoothDevice.BOND_BONDED:
                    viewHolder.bondedText.setText(R.string.bonded_state);
                    viewHolder.bondedText.setVisibility(View.VISIBLE);
                    break;
                case BluetoothDevice.BOND_BONDING:
                    viewHolder.bondedText.setText(R.string.bonding_state);
                    viewHolder.bondedText.setVisibility(View.VISIBLE);
                    break;
                case BluetoothDevice.BOND_NONE:
                    viewHolder.bondedText.setVisibility(View.INVISIBLE);
                    break;
            }

            // updateDevice stores an RSSI entry before it adds a device, so this lookup finds a
            // value for every row it added.
            int rssi = this.rssiMap.get(device);
            viewHolder.rssiText.setText(String.format("%s dBm", String.valueOf(rssi)));
            // Thresholds: -100 dBm or lower gives signal_indicator_0, -99 to -86 gives 1, -85 to
            // -71 gives 2, -70 to -56 gives 3, and -55 or higher gives 4; for example, -80 dBm
            // shows signal_indicator_2.
            if (rssi <= -100) {
                viewHolder.rssiIcon.setImageResource(R.drawable.signal_indicator_0);
            } else if (rssi < -85) {
                viewHolder.rssiIcon.setImageResource(R.drawable.signal_indicator_1);
            } else if (rssi < -70) {
                viewHolder.rssiIcon.setImageResource(R.drawable.signal_indicator_2);
            } else if (rssi < -55) {
                viewHolder.rssiIcon.setImageResource(R.drawable.signal_indicator_3);
            } else {
                viewHolder.rssiIcon.setImageResource(R.drawable.signal_indicator_4);
            }
            return view;
        }


    }

    // ViewHolder pattern

    public static class ViewHolder {
        /**
         * Filled once when a row is inflated, stored as the row's tag, and read back each time the
         * row is reused.
         */
        public TextView nameText;
        public TextView addressText;
        public TextView rssiText;
        public TextView bondedText;
        public ImageView rssiIcon;
    }
}
