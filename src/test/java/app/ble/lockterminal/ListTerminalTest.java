/*
 * Robolectric tests of the lock screen opened from the device list, with the LIST origin. In these
 * tests LockTerminalFragment talks through SerialService to a LockStandIn. open stores a login,
 * binds the service, hands the lock the terminal's aesKey and waits for the first status. Each
 * test then drives the text field, the open button or onDataReceived directly and checks labels,
 * toasts, opened-lock records and the log. waitFor is shared with AutoTerminalTest.
 */
package app.ble.lockterminal;

import static app.ilock.terminal.AutoTerminalTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import java.util.Arrays;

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
import in.co.norvivia.ilock_key.app_list.ListBleActivity;
import in.co.norvivia.ilock_key.ble.SerialService;
import standin.lock.LockStandIn;

@RunWith(RobolectricTestRunner.class)
public class ListTerminalTest {
    static final String ADDRESS = "00:11:22:33:44:02";

    /**
     * A logged-in user, the service bound as Android binds it, and ListBleActivity as
     * ListDevicesActivity's tap starts it; the lock gets the key the terminal holds.
     */
    static LockTerminalFragment open(LockStandIn lock) {
        Application app = RuntimeEnvironment.getApplication();
        // The login is stored locally only, with no backend account, because the password on this
        // screen is typed.
        new DatabaseHelper(app).insertUserData("tok", "A", "OTP", "2024-01-01", "2099-12-31", "Asha",
                new JSONArray(), "1", "9876543210", "1234");
        SerialService service = Robolectric.setupService(SerialService.class);
        // Maps the SerialService component to this instance's binder, so the activity and the test
        // share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SerialService.class), service.onBind(new Intent()));
        Intent intent = new Intent(app, ListBleActivity.class).putExtra("deviceaddress", ADDRESS)
                .putExtra("ilockid", "880123_1A2B").putExtra("ActivityFrom", "LIST");
        LockTerminalFragment terminal = (LockTerminalFragment) Robolectric.buildActivity(ListBleActivity.class, intent)
                .setup().get().getSupportFragmentManager().findFragmentByTag("ListTerminalFragment");
        // The key exists only after setup has built the fragment, and the lock needs it before it
        // can answer the status wait below.
        lock.setKey(terminal.aesKey);
        waitFor(() -> terminal.batteryText.getText().toString().equals("Battery- 085 %"));
        // The labels must match exactly: the closed state ends with a space, and the id drops
        // everything after "_".
        assertEquals("State- Close ", terminal.lockStatusText.getText().toString());
        assertEquals("ILockid- 880123", terminal.lockIdText.getText().toString());
        assertTrue(terminal.sendOpenButton.isEnabled());
        return terminal;
    }

    @Test
    public void opensTheLockWithTheTypedPasswordAndRecordsIt() throws Exception {
        LockStandIn lock = new LockStandIn("IL880123_1A2B", ADDRESS, "4521");
        LockTerminalFragment terminal = open(lock);

        terminal.sendEditText.setText("4521");
        terminal.sendOpenButton.performClick();
        waitFor(() -> "Open Success".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(lock.isOpen());
        assertEquals("State- Open", terminal.lockStatusText.getText().toString());
        // Opened-lock records come back as a JSON array string under "openedlockdetails". The
        // first entry names the lock without its serial and stores the intent's origin as auth.
        JSONObject opened = new JSONArray(terminal.dbHelper.getOpenedLockDetails().get("openedlockdetails"))
                .getJSONObject(0);
        assertEquals("880123", opened.getString("imei"));
        assertEquals("LIST", opened.getString("auth"));
        // After a successful open the screen finishes itself. The log scan that follows passes
        // each message as the assertion text, so a failure prints the line that leaked.
        waitFor(() -> terminal.activity.isFinishing());
        // neither the key nor the typed password, plain or as encrypt() prints data, is logged
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            for (String secret : new String[] {terminal.bytesToDigits(terminal.aesKey).toString(), "4521",
                    terminal.bytesToDigits("4521".getBytes()).toString(), terminal.stringToHex(terminal.stringToHex("4521"))})
                assertFalse(item.msg, item.msg.contains(secret));
    }

    @Test
    public void anEmptyOrWrongPasswordLeavesTheLockShutAndTheButtonReady() {
        LockStandIn lock = new LockStandIn("IL880123_1A2B", ADDRESS, "4521");
        LockTerminalFragment terminal = open(lock);

        // With nothing typed, the check runs synchronously inside the click, so the toast is
        // asserted without waiting.
        terminal.sendOpenButton.performClick();
        assertEquals("Please Enter Valid Details", ShadowToast.getTextOfLatestToast());
        terminal.sendEditText.setText("9999");
        terminal.sendOpenButton.performClick();
        // The field is emptied by the click itself, before the lock's answer arrives.
        assertEquals("", terminal.sendEditText.getText().toString());
        waitFor(() -> "Invalid Password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(lock.isOpen());
        // After the refusal the button is still enabled and no opened-lock record exists, so a
        // retry starts from the same state.
        assertTrue(terminal.sendOpenButton.isEnabled());
        assertEquals("State- Close ", terminal.lockStatusText.getText().toString());
        assertTrue(terminal.dbHelper.getOpenedLockDetails().isEmpty());
    }

    @Test
    public void repliesWithOneFrameMarkerOrFromAnotherOpenLockAreReadWithoutACrash() {
        LockStandIn lock = new LockStandIn("IL880123_1A2B", ADDRESS, "4521");
        LockTerminalFragment terminal = open(lock);

        // a reply that lost its trailing marker, then one that lost its leading marker
        byte[] frame = terminal.encrypt("*527#OL;OpenLock;Inv");
        // Two bytes are cut from the end of the encrypted frame, and the reply must still parse to
        // the invalid-password toast.
        terminal.onDataReceived(Arrays.copyOf(frame, frame.length - 2));
        assertEquals("Invalid Password", ShadowToast.getTextOfLatestToast());
        // Read as state, battery 042 and lock id 880123, with the lock key value added; the copy
        // from offset 2 drops the head.
        frame = terminal.encrypt("~" + (terminal.lockKeyValue + 2042880123L) + "!");
        terminal.onDataReceived(Arrays.copyOfRange(frame, 2, frame.length));
        assertEquals("Battery- 042 %", terminal.batteryText.getText().toString());

        // an open lock that answers with another lock's id at the fourth verification
        terminal.failedVerifyCount = 3;
        // The same layout as above, but with battery 085 and the other lock's id, 880999.
        terminal.onDataReceived(terminal.encrypt("~" + (terminal.lockKeyValue + 1085880999L) + "!"));
        waitFor(() -> terminal.activity.isFinishing());
    }
}
