/*
 * Exercises the general device list opened in LIST mode. It covers which advertisers become rows
 * and what they show, the tap hand-off to ListBleActivity, the Scan/Stop toggle with its loading
 * view, leaving on the second back, the scan timeout across a pause and resume, and a denied
 * location permission. launch() grants permissions, declares BLE support, enables the adapter and
 * returns an unstarted controller. Tests that change permissions or drive lifecycle steps
 * themselves use it; open() runs setup at once.
 */
package in.co.norvivia.ilock_key.app_list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import in.co.norvivia.ilock_key.R;
import standin.lock.LockStandIn;

@RunWith(RobolectricTestRunner.class)
public class ListDevicesActivityTest {

    /** Opens the device list as the main screen's list button does. */
    private ListDevicesActivity open() {
        return launch().setup().get();
    }

    private ActivityController<ListDevicesActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Intent intent = new Intent(app, ListDevicesActivity.class).putExtra("ActivityFrom", "LIST");
        return Robolectric.buildActivity(ListDevicesActivity.class, intent);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheNearbyLocksWithTheirSignalAndATapOpensTheTerminal() {
        LockStandIn near = new LockStandIn("IL880123_1A2B", "00:11:22:33:44:02", "4521");
        LockStandIn far = new LockStandIn("IL880456_3C4D", "00:11:22:33:44:03", "7788");
        // The BT-prefixed advertiser is the strongest at -40 yet must be left out, so only
        // IL-named devices are listed.
        LockStandIn other = new LockStandIn("BT880777_0E0F", "00:11:22:33:44:04", "0000");
        ListDevicesActivity screen = open();

        near.advertise(-60);
        other.advertise(-40);
        far.advertise(-90);
        // A second advertisement from the same address at -65 must neither add a row nor replace
        // the -60 shown. Rows are therefore one per device and keep their first reading, with near
        // listed before far.
        near.advertise(-65);
        ListView list = screen.findViewById(R.id.lvDevices);
        shadowOf(list).populateItems();
        assertEquals(2, list.getChildCount());
        assertEquals("IL880123_1A2B", text(list.getChildAt(0), R.id.device_name));
        assertEquals("-60 dBm", text(list.getChildAt(0), R.id.device_rssi));
        assertEquals("00:11:22:33:44:03", text(list.getChildAt(1), R.id.device_address));
        assertEquals("-90 dBm", text(list.getChildAt(1), R.id.device_rssi));

        list.getChildAt(1).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ListBleActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("00:11:22:33:44:03", next.getStringExtra("deviceaddress"));
        // The id handed on is the advertised name without its IL prefix: IL880456_3C4D gives
        // 880456_3C4D.
        assertEquals("880456_3C4D", next.getStringExtra("ilockid"));
        assertEquals("LIST", next.getStringExtra("ActivityFrom"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theTopButtonsStopAndRestartTheScanAndLeaveOnTheSecondBack() {
        ListDevicesActivity screen = open();
        ShadowBluetoothAdapter radio = shadowOf(BluetoothAdapter.getDefaultAdapter());
        TextView scan = screen.findViewById(R.id.scan);
        new LockStandIn("IL880123_1A2B", "00:11:22:33:44:02", "4521").advertise(-60);
        // A scan is already running after setup, so the button offers Stop.
        assertEquals("Stop", scan.getText().toString());

        scan.performClick();
        assertEquals("Scan", scan.getText().toString());
        // Stopping removes the adapter's LE scan callback and hides the loading view, but keeps
        // the row already found (count 1).
        assertTrue(radio.getLeScanCallbacks().isEmpty());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.loadingview).getVisibility());
        assertEquals(1, screen.deviceAdapter.getCount());

        scan.performClick();
        assertEquals("Stop", scan.getText().toString());
        // Restarting registers exactly one callback again and empties the adapter (count 0) for
        // the new scan.
        assertEquals(1, radio.getLeScanCallbacks().size());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.loadingview).getVisibility());
        assertEquals(0, screen.deviceAdapter.getCount());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The first back tap only shows a hint toast and keeps the screen; the second finishes it.
        screen.findViewById(R.id.topback).performClick();
        assertEquals("Press Once Again to Go Back!", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        screen.findViewById(R.id.topback).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aScanRestartedOnReturnRunsItsOwnTenSeconds() {
        // The first scan runs 6 s, then pause and resume restart it. Five seconds after the return
        // (11 s from start) the restarted scan still has its callback and no timeout toast has
        // appeared, so the first scan's 10 s timer must not fire. Ten seconds after the return the
        // callback is gone and Device Not Found is shown.
        ActivityController<ListDevicesActivity> controller = launch().setup();
        ShadowBluetoothAdapter radio = shadowOf(BluetoothAdapter.getDefaultAdapter());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        controller.pause().resume();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, radio.getLeScanCallbacks().size());
        assertNull(ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(radio.getLeScanCallbacks().isEmpty());
        assertEquals("Device Not Found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDeniedLocationIsNotAskedAgainOnTheResumeAfterTheAnswerButIsOnReturn() {
        ActivityController<ListDevicesActivity> controller = launch();
        // launch() has just granted coarse location, so it is denied here, before setup, to make
        // the create path request it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ListDevicesActivity screen = controller.setup().get();
        PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();

        // Pausing before the answer matches the system's permission dialog covering the screen;
        // the resume that follows must not ask again.
        controller.pause();
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{ PackageManager.PERMISSION_DENIED });
        controller.resume();
        // The same request object means no new request was made on that resume, and the button
        // shows Scan because no scan started.
        assertSame(asked, shadowOf(screen).getLastRequestedPermission());
        assertEquals("Scan", ((TextView) screen.findViewById(R.id.scan)).getText().toString());

        // A full stop and restart, as when coming back from another screen, must ask again and so
        // records a new request.
        controller.pause().stop().restart().start().resume();
        assertNotSame(asked, shadowOf(screen).getLastRequestedPermission());
    }
}
