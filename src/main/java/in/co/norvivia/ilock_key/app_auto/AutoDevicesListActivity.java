/*
 * Scans for Bluetooth LE devices whose advertised name contains the ilock id from the intent and
 * lists them with their signal strength. A tap opens ListBleActivity with the chosen address and a
 * trimmed id, then closes this screen. Every scan start goes through setScanning, which checks
 * coarse location permission first. startScan then arms a ten-second timer on scanHandler that
 * ends the scan. Scan results go to DeviceListAdapter on the UI thread; the adapter is rebuilt on
 * each resume and emptied on pause.
 */
package in.co.norvivia.ilock_key.app_auto;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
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

import androidx.core.content.ContextCompat;

import app.bluetooth.api.BluetoothDeviceInfo;
import app.bluetooth.impl.BluetoothDeviceInfoImpl;
import app.ilock.terminal.AutoDeviceClickListener;

import in.co.norvivia.ilock_key.R;
import in.co.norvivia.ilock_key.app_list.ListBleActivity;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class AutoDevicesListActivity extends Activity implements AdapterView.OnItemClickListener {
    public static final String TAG = AutoDevicesListActivity.class.getSimpleName();
    /**
     * Replaced by a new instance on each resume, so rows found before a pause are dropped.
     */
    public DeviceListAdapter adapter;
    /**
     * Null means no Bluetooth hardware, in which case onCreate finishes before any scan.
     */
    public BluetoothAdapter bluetoothAdapter;
    /**
     * Only startScan sets this true, so it stays false while a permission request is pending and
     * the menu keeps offering scan.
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
    public ListView deviceList;
    public LinearLayout loadingView;
    /**
     * Name filter for scan results: a device matches when its name contains this text, so the
     * empty default matches every named device until the first match narrows it.
     */
    public String ilockId = "";
    public String activityFrom = "";
    /**
     * Scan results arrive off the main thread, so each is handled on the UI thread; an exception
     * while handling one result is logged and that result is dropped.
     */
    public BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        public void onLeScan(final BluetoothDevice bleDevice, final int rssi, final byte[] scanRecord) {
            AutoDevicesListActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (bleDevice.getName() != null && bleDevice.getName().contains(ilockId)) {
                            // After a match, ilockId becomes the trimmed name: IL1234-A loses IL
                            // to give 1234-A, the dash split keeps 1234, and later results must
                            // contain 1234.
                            ilockId = bleDevice.getName().replaceAll("IL", "");
                            ilockId = ilockId.split("-")[0];
                            ilockId = ilockId.split("_")[0];
                            adapter.updateDevice(new BluetoothDeviceInfoImpl(bleDevice), rssi);
                        }

                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                }
            });
        }
    };
    /**
     * Time in milliseconds of the latest back press; being static, it is shared by every instance
     * in the process.
     */
    public static long lastBackPressTime;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            getActionBar().setTitle("ILock-AUTO");
            getActionBar().setIcon(android.R.color.transparent);
            setContentView(R.layout.otp_auto_activity_devices);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
                // finish only schedules closing, so setup stops here.
                finish();
                return;
            }
            loadingView = (LinearLayout) findViewById(R.id.loadingview);
            // Extras are read only when present; otherwise ilockId and activityFrom keep their
            // empty defaults.
            if (getIntent().getExtras() != null) {
                ilockId = getIntent().getExtras().getString("ilockid");
                activityFrom = getIntent().getExtras().getString("ActivityFrom");
            } else {
                Toast.makeText(this, "Values Are Missing..", Toast.LENGTH_SHORT).show();
            }

            TextView txtappname = (TextView) findViewById(R.id.appname);
            TextView txtilockid = (TextView) findViewById(R.id.ilockid);

            txtappname.setText(MessageFormat.format("ILock-{0}", activityFrom));
            txtilockid.setText(MessageFormat.format("ILock ID-{0}", ilockId));

            bluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
            if (bluetoothAdapter == null) {
                Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            // With permission held, this sets scanning, so the onResume that follows does not
            // start a second scan.
            setScanning(true);
        } catch (Exception e) {
        }
    }

    /**
     * While scanning, stop is shown and the refresh item spins; otherwise scan is shown.
     * setScanning calls invalidateOptionsMenu, so this runs again on each change.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_devicesd, menu);
        if (!scanning) {
            menu.findItem(R.id.menu_stop).setVisible(false);
            menu.findItem(R.id.menu_scan).setVisible(true);
            menu.findItem(R.id.menu_refresh).setActionView(null);
        } else {
            menu.findItem(R.id.menu_stop).setVisible(true);
            menu.findItem(R.id.menu_scan).setVisible(false);
            menu.findItem(R.id.menu_refresh).setActionView(R.layout.list_actionbar_indeterminate_progress);
        }
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_scan:
                // Only the list is cleared; rssiMap keeps old readings, so a returning device
                // shows its earlier value unless the new one differs by more than 10. startScan
                // resets the timer to a full ten seconds.
                adapter.devices.clear();
                adapter.notifyDataSetChanged();
                setScanning(true);
                break;
            case R.id.menu_stop:
                setScanning(false);
                break;
        }
        return true;
    }

    public void onPause() {
        super.onPause();
        setScanning(false);
        adapter.devices.clear();
    }

    public void onResume() {
        super.onResume();
        // Request code 1 links the enable-Bluetooth prompt to onActivityResult, which closes the
        // activity if the user cancels.
        if (!bluetoothAdapter.isEnabled() && !bluetoothAdapter.isEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1);
        }
        adapter = new DeviceListAdapter();
        deviceList = (ListView) findViewById(R.id.lvDevices);
        deviceList.setAdapter(adapter);
        deviceList.setOnItemClickListener(this);
        // A denied location permission is not asked again on the resume that follows the answer.
        if (!scanning && !locationDenied) {
            setScanning(true);
        }
        // Cleared right after use, so only the one resume that follows a denial skips the scan.
        locationDenied = false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a cancelled answer to request 1 closes the activity; any other result gets the
        // default handling.
        if (requestCode != 1 || resultCode != RESULT_CANCELED) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            finish();
        }
    }

    /**
     * When starting, this scans at once if coarse location is granted; otherwise it requests the
     * permission with code 255, and the loading view shows either way. When stopping, it hides
     * that view, clears the flag and stops the scan.
     */
    public final void setScanning(boolean scanning) {
        if (scanning) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                startScan();
            } else {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 255);
            }
            loadingView.setVisibility(View.VISIBLE);
        } else {
            loadingView.setVisibility(View.INVISIBLE);
            this.scanning = false;
            this.bluetoothAdapter.stopLeScan(this.leScanCallback);
        }
        invalidateOptionsMenu();
    }

    public final void startScan() {
        // Stop the scan automatically after 10 seconds
        scanHandler.removeCallbacksAndMessages(null);
        scanHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Only the latest scan's timer is pending, and it stops the scan if still running.
                if (scanning) {
                    setScanning(false);
                }
            }
        }, 10000);

        scanning = true;
        bluetoothAdapter.startLeScan(leScanCallback);
    }

    /**
     * Handles request 255 from setScanning. A grant starts the scan directly. A denial, or an
     * empty result from an interrupted request, shows a message and sets locationDenied for the
     * next resume.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 255:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startScan();
                    return;
                } else {
                    Toast.makeText(this, R.string.location_permission_toast, Toast.LENGTH_LONG).show();
                    locationDenied = true;
                    return;
                }

            default:
                return;
        }
    }

    /**
     * Taps beyond the current list are ignored. The scan is stopped directly, so the pending timer
     * later finds scanning false and does nothing.
     */
    public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
        if (adapter.getCount() > position) {
            Log.d(TAG, "onListItemClick");
            BluetoothDeviceInfo deviceinfo = adapter.devices.get(position);
            if (scanning) {
                bluetoothAdapter.stopLeScan(leScanCallback);
                scanning = false;
            }
            // Same trimming as in the scan callback: IL77_B becomes 77_B, stays 77_B after the
            // dash split, then becomes 77.
            ilockId = deviceinfo.getName().replaceAll("IL", "");
            ilockId = ilockId.split("-")[0];
            ilockId = ilockId.split("_")[0];
            Intent i = new Intent(this, ListBleActivity.class);
            Log.w(TAG, "Putting device " + false);
            i.putExtra("deviceaddress", deviceinfo.getAddress());
            i.putExtra("ilockid", ilockId);
            i.putExtra("ActivityFrom", activityFrom);
            startActivity(i);
            finish();
        }
    }

    /**
     * Keeps devices in discovery order for the rows, and the last stored reading per device in
     * rssiMap. Both rely on the equals and hashCode of BluetoothDeviceInfo to recognise a device
     * seen again.
     */
    public class DeviceListAdapter extends BaseAdapter {
        public ArrayList<BluetoothDeviceInfo> devices = new ArrayList<>();
        public HashMap<BluetoothDeviceInfo, Integer> rssiMap = new HashMap<>();
        public LayoutInflater inflater = AutoDevicesListActivity.this.getLayoutInflater();
        public AutoDevicesListActivity activity = AutoDevicesListActivity.this;

        DeviceListAdapter() {
        }

        /**
         * A reading is stored when the device is new or it differs from the stored value by more
         * than 10: with -60 stored, -68 is ignored and -72 replaces it. A new device is appended
         * once, after its reading is stored.
         */
        public void updateDevice(BluetoothDeviceInfo device, int rssi) {
            if (!this.rssiMap.containsKey(device) || Math.abs(this.rssiMap.get(device) - rssi) > 10) {
                this.rssiMap.put(device, rssi);
                notifyDataSetChanged();
            }
            if (!this.devices.contains(device)) {
                this.devices.add(device);
                notifyDataSetChanged();
            }
        }

        public int getCount() {
            return this.devices.size();
        }

        public Object getItem(int position) {
            return this.devices.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses a recycled row through the ViewHolder in its tag and rebinds name, address, bond
         * text and signal each time, attaching a fresh click listener on every bind.
         */
        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            BluetoothDeviceInfo device = this.devices.get(position);
            if (view == null) {
                view = this.inflater.inflate(R.layout.list_item_device, null);
                holder = new ViewHolder();
                holder.rssiText = (TextView) view.findViewById(R.id.device_rssi);
                holder.nameText = (TextView) view.findViewById(R.id.device_name);
                holder.addressText = (TextView) view.findViewById(R.id.device_address);
                holder.bondedText = (TextView) view.findViewById(R.id.device_bonded);
                holder.rssiIcon = (ImageView) view.findViewById(R.id.img_rssi);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            view.setOnClickListener(new AutoDeviceClickListener(this, view, position));
            String name = device.getName();
            String address = device.getAddress();
            if (name == null || name.length() <= 0) {
                holder.nameText.setVisibility(View.INVISIBLE);
            } else {
                holder.nameText.setText(name);
                holder.nameText.setVisibility(View.VISIBLE);
                holder.addressText.setTypeface(null, Typeface.NORMAL);
            }
            holder.addressText.setText(address);
            // Any other bond state leaves the recycled row's previous bond text.
            switch (device.getBondState()) {
                case BluetoothDevice.BOND_NONE:
                    holder.bondedText.setVisibility(View.INVISIBLE);
                    break;
                case BluetoothDevice.BOND_BONDING:
                    holder.bondedText.setText(R.string.bonding_state);
                    holder.bondedText.setVisibility(View.VISIBLE);
                    break;
                case BluetoothDevice.BOND_BONDED:
                    holder.bondedText.setText(R.string.bonded_state);
                    holder.bondedText.setVisibility(View.VISIBLE);
                    break;
            }
            // Every listed device has an entry here, because updateDevice stores the reading
            // before it appends a new device.
            int rssi = this.rssiMap.get(device).intValue();
            holder.rssiText.setText(String.format("%s dBm", String.valueOf(rssi)));
            // The reading sets the bars: -100 or less gives 0, -99 to -86 gives 1, -85 to -71
            // gives 2, -70 to -56 gives 3, and -55 or more gives 4. For example, -80 gives 2.
            if (rssi <= -100) {
                holder.rssiIcon.setImageResource(R.drawable.signal_indicator_0);
            } else if (rssi < -85) {
                holder.rssiIcon.setImageResource(R.drawable.signal_indicator_1);
            } else if (rssi < -70) {
                holder.rssiIcon.setImageResource(R.drawable.signal_indicator_2);
            } else if (rssi < -55) {
                holder.rssiIcon.setImageResource(R.drawable.signal_indicator_3);
            } else {
                holder.rssiIcon.setImageResource(R.drawable.signal_indicator_4);
            }
            return view;
        }
    }

    /**
     * Stores the row's subviews in the row's tag so a recycled row skips the findViewById lookups.
     */
    public static class ViewHolder {
        public TextView addressText;
        public TextView bondedText;
        public TextView nameText;
        public ImageView rssiIcon;
        public TextView rssiText;

        ViewHolder() {
        }
    }

    /**
     * Goes back only on a second press within 2000 ms of the previous one, and every press resets
     * the time. A press at t shows the message, t+1500 goes back, but a press at t+2500 would show
     * the message again.
     */
    public void onBackPressed() {
        {
            if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
                super.onBackPressed();
            } else {
                Toast.makeText(getBaseContext(), "Press Once Again to Go Back!", Toast.LENGTH_SHORT).show();
            }
            AutoDevicesListActivity.lastBackPressTime = System.currentTimeMillis();
        }

    }

}
