/*
 * Robolectric tests of the AUTO lock screen, where the open password comes from TestBackend
 * instead of being typed. open registers a DEMO account and stores the backend's token as the
 * logged-in user. It then binds SerialService, starts ListBleActivity with the AUTO origin, gives
 * the LockStandIn the terminal's key and waits for the first status. waitFor alternates
 * Robolectric looper time with short real sleeps, so backend answers made on another thread can
 * arrive.
 */
package app.ilock.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import app.db.DatabaseHelper;
import in.co.norvivia.ilock_key.TestBackend;
import in.co.norvivia.ilock_key.app_list.ListBleActivity;
import in.co.norvivia.ilock_key.ble.SerialService;
import standin.lock.LockStandIn;

@RunWith(RobolectricTestRunner.class)
public class AutoTerminalTest {
    static final String ADDRESS = "00:11:22:33:44:02";

    /**
     * A DEMO account logged in as the login stores it, the service bound as Android binds it, and
     * ListBleActivity started with the id a list hands on (AutoDevicesListActivity cuts it at "_",
     * OtpDevicesListActivity, which the AUTO scanner opens, keeps the serial); the lock gets the
     * key the terminal holds.
     */
    static TerminalFragment open(LockStandIn lock, String id) {
        Application app = RuntimeEnvironment.getApplication();
        // Unlike the list tests, the stored token is one the backend itself issued, for a DEMO
        // account.
        String token = TestBackend.server().createAccount("Asha", "9876543210", "1234", "DEMO");
        new DatabaseHelper(app).insertUserData(token, "A", "OTP", "2024-01-01", "2099-12-31", "Asha",
                new JSONArray(), "1", "9876543210", "1234");
        SerialService service = Robolectric.setupService(SerialService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SerialService.class), service.onBind(new Intent()));
        Intent intent = new Intent(app, ListBleActivity.class).putExtra("deviceaddress", ADDRESS)
                .putExtra("ilockid", id).putExtra("ActivityFrom", "AUTO");
        TerminalFragment terminal = (TerminalFragment) Robolectric.buildActivity(ListBleActivity.class, intent)
                .setup().get().getSupportFragmentManager().findFragmentByTag("AutoTerminalFragment");
        lock.setKey(terminal.aesKey);
        waitFor(() -> terminal.batteryText.getText().toString().equals("Battery- 085 %"));
        assertEquals("State- Close ", terminal.lockStatusText.getText().toString());
        // split("_")[0] handles both id forms: "880123" stays whole and "880999_0C0D" becomes
        // "880999".
        assertEquals("ILockid- " + id.split("_")[0], terminal.lockIdText.getText().toString());
        return terminal;
    }

    /** Runs the main looper in 50 ms steps while the backend answers on its own thread. */
    public static void waitFor(BooleanSupplier done) {
        // The deadline is 20 seconds of wall-clock time, not Robolectric time.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            // Advances the paused main looper's clock by 50 ms, running posted work such as
            // SerialService deliveries; the 5 ms sleep then gives real threads time to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Rethrown unchecked, so the helper declares no checked exception and callers
                // without a throws clause, such as ListTerminalTest.open, can use it.
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void opensTheLockWithThePasswordTheBackendHandsOut() throws Exception {
        LockStandIn lock = new LockStandIn("IL880123_1A2B", ADDRESS, "4521");
        TerminalFragment terminal = open(lock, "880123");
        // The button is usable without any typed password.
        assertTrue(terminal.sendOpenButton.isEnabled());

        // One click must both get the password from the backend and send it to the lock, hence the
        // wait on the toast.
        terminal.sendOpenButton.performClick();
        waitFor(() -> "Open Success".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(lock.isOpen());
        assertEquals("State- Open", terminal.lockStatusText.getText().toString());
        JSONObject opened = new JSONArray(terminal.dbHelper.getOpenedLockDetails().get("openedlockdetails"))
                .getJSONObject(0);
        assertEquals("880123", opened.getString("imei"));
        // auth records the AUTO origin from the intent. The log scan below leaves out the key and
        // checks only the backend's password, in its three printed forms.
        assertEquals("AUTO", opened.getString("auth"));
        // the password the backend hands out is logged neither plain nor as encryptCommand prints data
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            for (String secret : new String[] {"4521", terminal.bytesToDigits("4521".getBytes()).toString(),
                    terminal.stringToHex(terminal.stringToHex("4521"))})
                assertFalse(item.msg, item.msg.contains(secret));
    }

    @Test
    public void aLockTheAccountMayNotOpenIsRefusedByTheBackendAndTheScreenCloses() {
        // This id keeps its serial part, so open's id-label check exercises the split.
        LockStandIn lock = new LockStandIn("IL880999_0C0D", ADDRESS, "1111");
        TerminalFragment terminal = open(lock, "880999_0C0D");

        terminal.sendOpenButton.performClick();
        waitFor(() -> "You are not authorised to open this lock".equals(ShadowToast.getTextOfLatestToast()));
        // The button is already disabled when the refusal toast shows; the screen then finishes,
        // leaving the lock shut and no record written.
        assertFalse(terminal.sendOpenButton.isEnabled());
        waitFor(() -> terminal.activity.isFinishing());
        assertFalse(lock.isOpen());
        assertTrue(terminal.dbHelper.getOpenedLockDetails().isEmpty());
    }

    @Test
    public void aBrokenChunkIsDroppedAndAReplyWithOneFrameMarkerIsRead() throws Exception {
        LockStandIn lock = new LockStandIn("IL880123_1A2B", ADDRESS, "4521");
        TerminalFragment terminal = open(lock, "880123");

        // A three-byte chunk is treated as broken, and nothing visible changes.
        terminal.onDataReceived(new byte[] {1, 2, 3});
        assertEquals("Battery- 085 %", terminal.batteryText.getText().toString());
        assertTrue(terminal.sendOpenButton.isEnabled());
        // status replies "~" + (serial + state, battery and lock id) + "!" with only the head, then only the tail
        byte[] frame = terminal.encryptCommand("~" + (0x1A2B + 2050880123L) + "!");
        terminal.onDataReceived(Arrays.copyOf(frame, frame.length - 2));
        assertEquals("Battery- 050 %", terminal.batteryText.getText().toString());
        frame = terminal.encryptCommand("~" + (0x1A2B + 2060880123L) + "!");
        terminal.onDataReceived(Arrays.copyOfRange(frame, 2, frame.length));
        assertEquals("Battery- 060 %", terminal.batteryText.getText().toString());
    }
}
