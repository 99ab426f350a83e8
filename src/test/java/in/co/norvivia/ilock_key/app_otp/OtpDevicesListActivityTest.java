/*
 * Covers the OTP-mode list opened with the scanned id. It expects the screen to wait until an
 * advertiser whose name holds the id appears, then open that lock's terminal without a tap. Ids
 * not starting with 880 are rejected and the screen closes five seconds later. The top back button
 * leaves, and a pause and resume give a scan its full twelve seconds again. Time is moved with the
 * main looper's idleFor, so every delay is exact.
 */
package in.co.norvivia.ilock_key.app_otp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import in.co.norvivia.ilock_key.R;
import in.co.norvivia.ilock_key.app_list.ListBleActivity;
import standin.lock.LockStandIn;

@RunWith(RobolectricTestRunner.class)
public class OtpDevicesListActivityTest {

    /** Opens the list as the scanner does for a code read in OTP mode. */
    private OtpDevicesListActivity open(String id) {
        return launch(id).setup().get();
    }

    private ActivityController<OtpDevicesListActivity> launch(String id) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Intent intent = new Intent(app, OtpDevicesListActivity.class)
                .putExtra("ilockid", id).putExtra("ActivityFrom", "OTP");
        return Robolectric.buildActivity(OtpDevicesListActivity.class, intent);
    }

    /**
     * Advances the main looper clock by ms, running every task that falls due in that span.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void findsTheLockByItsIdAndOpensItsTerminal() {
        LockStandIn other = new LockStandIn("IL880999_0C0D", "00:11:22:33:44:01", "1111");
        LockStandIn lock = new LockStandIn("IL880123_1A2B", "00:11:22:33:44:02", "4521");
        OtpDevicesListActivity screen = open("880123");

        other.advertise(-50);
        idleFor(1500);
        // After 1.5 s with only a non-matching lock advertising, nothing has been started.
        assertNull(shadowOf(screen).getNextStartedActivity());

        lock.advertise(-60);
        // Within 1 s of the matching advertisement the terminal starts by itself; the id handed on
        // is the name without IL, 880123_1A2B.
        idleFor(1000);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ListBleActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("00:11:22:33:44:02", next.getStringExtra("deviceaddress"));
        assertEquals("880123_1A2B", next.getStringExtra("ilockid"));
        assertEquals("OTP", next.getStringExtra("ActivityFrom"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aCodeNotStartingWith880IsRejectedAndTheScreenClosesAfterFiveSeconds() {
        OtpDevicesListActivity screen = open("123456");
        // The rejection toast is shown during setup, before any time passes.
        assertEquals("Not A Valid QRcode", ShadowToast.getTextOfLatestToast());
        // Idling 4900 ms then 100 ms pins the close to exactly 5000 ms: still open at 4.9 s,
        // finishing at 5.0 s.
        idleFor(4900);
        assertFalse(screen.isFinishing());
        idleFor(100);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theTopBackButtonLeavesTheScreen() {
        OtpDevicesListActivity screen = open("880123");
        screen.findViewById(R.id.topback).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aScanRestartedOnReturnRunsItsOwnTwelveSeconds() {
        ActivityController<OtpDevicesListActivity> controller = launch("880123").setup();
        // The screen is paused and resumed 8 s into the first scan. At 13 s from the start, past
        // the first scan's 12 s, the restarted scan is still on with one callback and no toast.
        // Twelve seconds after the return it is off and Device Not Found is shown.
        idleFor(8000);
        controller.pause().resume();

        idleFor(5000);
        assertTrue(controller.get().scanning);
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().size());
        assertNull(ShadowToast.getTextOfLatestToast());
        idleFor(7000);
        assertFalse(controller.get().scanning);
        assertEquals("Device Not Found", ShadowToast.getTextOfLatestToast());
    }
}
