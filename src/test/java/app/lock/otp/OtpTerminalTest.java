/*
 * Robolectric tests of the OTP lock screen, where the password comes from the stored profile.
 * profile writes a logged-in OTP user whose imei list holds one lock with its password, then binds
 * SerialService. start launches ListBleActivity with the OTP origin and hands the LockStandIn the
 * terminal's key, and terminal finds the OtpTerminalFragment by its tag. start returns the
 * ActivityController so a test can pause, stop and restart the screen. This waitFor matches
 * AutoTerminalTest's but lets InterruptedException propagate.
 */
package app.lock.otp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.db.DatabaseHelper;
import in.co.norvivia.ilock_key.app_list.ListBleActivity;
import in.co.norvivia.ilock_key.ble.SerialService;
import standin.lock.LockStandIn;

@RunWith(RobolectricTestRunner.class)
public class OtpTerminalTest {
    static final String ADDRESS = "00:11:22:33:44:02";

    /** A logged-in OTP account whose profile holds one lock with its remote password. */
    static DatabaseHelper profile(String imeiOfLock, String password) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The profile's lock list is one entry holding the lock id and its one-time password. The
        // tests check that it is emptied after a successful open and kept after a failed one.
        JSONArray imei = new JSONArray().put(new JSONObject().put("imei", imeiOfLock).put("password", password));
        DatabaseHelper db = new DatabaseHelper(app);
        db.insertUserData("tok", "A", "OTP", "2026-01-01", "2026-12-31", "Asha", imei, "1", "9876543210", "1234");
        // Robolectric runs no service: bindService hands over the real service's binder
        SerialService service = Robolectric.setupService(SerialService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SerialService.class), service.onBind(new Intent()));
        // The helper is returned so tests can read the opened-lock records and the profile
        // afterwards.
        return db;
    }

    /** ListBleActivity as the OTP device list starts it; the lock gets the key the terminal holds. */
    static ActivityController<ListBleActivity> start(LockStandIn lock) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListBleActivity.class)
                .putExtra("deviceaddress", ADDRESS).putExtra("ilockid", "880123_1A2B")
                .putExtra("ActivityFrom", "OTP");
        ActivityController<ListBleActivity> screen = Robolectric.buildActivity(ListBleActivity.class, intent).setup();
        // setup has already taken the activity to resumed, so the fragment and its key exist when
        // they are read here.
        lock.setKey(terminal(screen).aesKey);
        return screen;
    }

    static OtpTerminalFragment terminal(ActivityController<ListBleActivity> screen) {
        return (OtpTerminalFragment) screen.get().getSupportFragmentManager().findFragmentByTag("OtpTerminalFragment");
    }

    static OtpTerminalFragment open(LockStandIn lock) {
        return terminal(start(lock));
    }

    /** Runs the main looper in 50 ms steps (real time passes too, for the retry's sleeping thread). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    @Test
    public void opensTheLockWithTheProfilePasswordRecordsItAndDropsTheOneTimePassword() throws Exception {
        DatabaseHelper db = profile("880123", "4521");
        LockStandIn lock = new LockStandIn("IL880123_1A2B", ADDRESS, "4521");
        OtpTerminalFragment terminal = open(lock);

        waitFor(() -> terminal.lockbattery.getText().toString().equals("Battery- 085 %"));
        assertEquals("State- Close ", terminal.lockstate.getText().toString());
        assertEquals("ILockid- 880123", terminal.lockid.getText().toString());
        assertTrue(terminal.sendOpenButton.isEnabled());

        terminal.sendOpenButton.performClick();
        waitFor(() -> "Open Success".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(lock.isOpen());
        assertEquals("State- Open", terminal.lockstate.getText().toString());
        // The first opened-lock record names the lock without its serial and stores OTP as auth.
        JSONObject opened = new JSONArray(db.getOpenedLockDetails().get("openedlockdetails")).getJSONObject(0);
        assertEquals("880123", opened.getString("imei"));
        assertEquals("OTP", opened.getString("auth"));
        // Once used, the one-time password is gone, and the profile's imei list is stored back as
        // an empty JSON array.
        assertEquals("[]", db.getInsertUserData().get("imei"));
    }

    @Test
    public void retriesAGatt133FailureAndAWrongPasswordLeavesTheLockShut() throws Exception {
        // The profile's password differs from the lock's, so the later open must fail.
        DatabaseHelper db = profile("880123", "9999");
        LockStandIn lock = new LockStandIn("IL880123_1A2B", ADDRESS, "4521");
        // The first connection attempt fails with GATT status 133, which the screen is expected to
        // retry.
        lock.failNextConnection(133);
        OtpTerminalFragment terminal = open(lock);

        // retryCount reaches 1 after the one failed attempt, and the toast shows the status and
        // the attempt number.
        waitFor(() -> terminal.retryCount == 1);
        assertEquals("State:133 , Retry: 1", ShadowToast.getTextOfLatestToast());
        // The retry then connects, and the first status arrives as usual.
        waitFor(() -> terminal.lockbattery.getText().toString().equals("Battery- 085 %"));
        assertEquals("BLE Connected", terminal.connected.getText().toString());

        terminal.sendOpenButton.performClick();
        waitFor(() -> "Invalid Password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(lock.isOpen());
        assertEquals("State- Close ", terminal.lockstate.getText().toString());
        // The unused password is still in the profile after the refusal, and no opened-lock record
        // was written.
        assertTrue(db.getInsertUserData().get("imei").contains("9999"));
        assertTrue(db.getOpenedLockDetails().isEmpty());
    }

    @Test
    public void aChunkThatIsNoWholeBlockIsDroppedAndTheScreenStays() throws Exception {
        profile("880123", "4521");
        LockStandIn lock = new LockStandIn("IL880123_1A2B", ADDRESS, "4521");
        OtpTerminalFragment terminal = open(lock);
        waitFor(() -> terminal.lockbattery.getText().toString().equals("Battery- 085 %"));

        // Three bytes are not a whole block, so the chunk is dropped and the battery label and
        // button stay as they were.
        terminal.onDataReceived(new byte[] {1, 2, 3});
        assertEquals("Battery- 085 %", terminal.lockbattery.getText().toString());
        assertTrue(terminal.sendOpenButton.isEnabled());
    }

    @Test
    public void anAnswerArrivingWhileTheScreenIsStoppedIsShownWhenItStartsAgain() throws Exception {
        profile("880123", "4521");
        LockStandIn lock = new LockStandIn("IL880123_1A2B", ADDRESS, "4521");
        ActivityController<ListBleActivity> screen = start(lock);
        OtpTerminalFragment terminal = terminal(screen);
        // Waits only for the connection, not for the first status, so the status reply can arrive
        // after the stop.
        waitFor(() -> terminal.connected.getText().toString().equals("BLE Connected"));

        // While the screen is stopped, the status reply that comes during 5 simulated seconds must
        // not reach the labels, so the battery keeps its initial text.
        screen.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("Battery- 93 %", terminal.lockbattery.getText().toString());
        // Restarting shows the held reply at once with no waiting, which matches
        // SerialService.attach running queued events synchronously.
        screen.start();
        assertEquals("Battery- 085 %", terminal.lockbattery.getText().toString());
    }

    @Test
    public void aLockOutsideTheProfileIsRefusedAndTheScreenCloses() throws Exception {
        // The profile lists only a different lock, so the connected lock is refused.
        profile("880999", "1111");
        LockStandIn lock = new LockStandIn("IL880123_1A2B", ADDRESS, "4521");
        OtpTerminalFragment terminal = open(lock);

        waitFor(() -> terminal.activity.isFinishing());
        // The refusal comes before any status is shown: the battery label keeps its initial text
        // and the button stays disabled.
        assertEquals("You Don't Have Permission!", ShadowToast.getTextOfLatestToast());
        assertEquals("Battery- 93 %", terminal.lockbattery.getText().toString());
        assertFalse(terminal.sendOpenButton.isEnabled());
    }
}
