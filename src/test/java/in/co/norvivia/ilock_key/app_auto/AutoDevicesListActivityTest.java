/*
 * Checks the AUTO-mode device list, opened with a lock id and the mode as extras after
 * permissions, BLE support and an enabled adapter are set up. LockStandIn objects advertise onto
 * it. The first test expects only the advertiser whose name holds the id to be listed, and a tap
 * to hand the address, id and mode to ListBleActivity. The second expects the scan menu item to
 * clear the list and set scanning.
 */
package in.co.norvivia.ilock_key.app_auto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import in.co.norvivia.ilock_key.R;
import in.co.norvivia.ilock_key.app_list.ListBleActivity;
import standin.lock.LockStandIn;

@RunWith(RobolectricTestRunner.class)
public class AutoDevicesListActivityTest {

    /** Opens the list for the lock 880123 in AUTO mode. */
    private AutoDevicesListActivity open() {
        // All of this is set before the activity is built, so its create path sees granted
        // permissions and a usable, enabled radio.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Intent intent = new Intent(app, AutoDevicesListActivity.class)
                .putExtra("ilockid", "880123").putExtra("ActivityFrom", "AUTO");
        return Robolectric.buildActivity(AutoDevicesListActivity.class, intent).setup().get();
    }

    @Test
    public void listsOnlyTheLocksHoldingTheIdAndATapOpensTheTerminal() {
        // The other lock advertises a stronger signal (-50 against -75) yet must be left out, so
        // the filter goes by the id in the name, not by signal.
        LockStandIn other = new LockStandIn("IL880999_0C0D", "00:11:22:33:44:01", "1111");
        LockStandIn lock = new LockStandIn("IL880123_1A2B", "00:11:22:33:44:02", "4521");
        AutoDevicesListActivity screen = open();
        assertEquals("ILock ID-880123", ((TextView) screen.findViewById(R.id.ilockid)).getText().toString());

        other.advertise(-50);
        lock.advertise(-75);
        ListView list = screen.findViewById(R.id.lvDevices);
        // Robolectric does not lay out ListView rows on its own; populateItems builds them so
        // getChildCount and getChildAt see them.
        shadowOf(list).populateItems();
        assertEquals(1, list.getChildCount());
        assertEquals("-75 dBm", ((TextView) list.getChildAt(0).findViewById(R.id.device_rssi)).getText().toString());

        list.getChildAt(0).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ListBleActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("00:11:22:33:44:02", next.getStringExtra("deviceaddress"));
        assertEquals("880123", next.getStringExtra("ilockid"));
        assertEquals("AUTO", next.getStringExtra("ActivityFrom"));
        // The list is expected to close itself once it has handed over to the terminal.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theScanMenuEmptiesTheShownListForTheNewScan() {
        AutoDevicesListActivity screen = open();
        new LockStandIn("IL880123_1A2B", "00:11:22:33:44:02", "4521").advertise(-75);
        ListView list = screen.findViewById(R.id.lvDevices);
        shadowOf(list).populateItems();
        assertEquals(1, list.getChildCount());
        // The scan is stopped first so the scan item starts a fresh scan from a stopped state.
        shadowOf(screen).clickMenuItem(R.id.menu_stop);

        shadowOf(screen).clickMenuItem(R.id.menu_scan);
        shadowOf(list).populateItems();
        // The lock is not advertised again, so zero rows shows the earlier result was cleared
        // rather than kept.
        assertEquals(0, list.getChildCount());
        assertTrue(screen.scanning);
    }
}
