/*
 * Tests the main screen with an active account stored through DatabaseHelper. On start it must
 * fetch and store the profile, and sync must report success without logging the PIN or the lock's
 * password. Profile fetches must leave no Volley threads running, and stored openings must be
 * uploaded but deleted only when the server accepts them. The mode buttons must open the capture
 * and list screens, back must be pressed twice to leave, and logout must clear the account and
 * return to login. The backend is started in a field so the proxy is set before any screen is
 * built.
 */
package in.co.norvivia.ilock_key.base_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import app.db.DatabaseHelper;
import in.co.norvivia.ilock_key.TestBackend;
import in.co.norvivia.ilock_key.app.AppController;
import in.co.norvivia.ilock_key.app_list.ListDevicesActivity;
import in.co.norvivia.ilock_key.qrcode.activity.CaptureActivity;

import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class BaseMainActivityTest {
    private final BackendServer backend = TestBackend.server();
    private final Application app = RuntimeEnvironment.getApplication();
    private final DatabaseHelper store = new DatabaseHelper(app);

    @Before
    public void grantPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.CAMERA,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.VIBRATE, Manifest.permission.FOREGROUND_SERVICE);
    }

    private void storeAccount(String token, String mobile) {
        // Every account stored here is active (A) with PIN 5555, so the main screen opens without
        // a login.
        store.insertUserData(token, "A", "OTP", "", "", "Uma", new JSONArray(), "", mobile, "5555");
    }

    private ActivityController<BaseMainActivity> main() {
        return Robolectric.buildActivity(BaseMainActivity.class, new Intent(app, BaseMainActivity.class)).setup();
    }

    private boolean profileStored() {
        // The profile counts as stored once the imei value contains 880123.
        String imei = store.getInsertUserData().get("imei");
        return imei != null && imei.contains("880123");
    }

    private String startedClass(BaseMainActivity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void profileIsStoredOnStartAndSyncAnnouncesIt() {
        storeAccount(backend.createAccount("Uma", "9000000030", "5555", "DEMO"), "9000000030");
        BaseMainActivity activity = main().get();
        TestBackend.idleUntil(this::profileStored);
        assertEquals("5555", store.getInsertUserData().get("loginpin"));
        assertEquals("A", store.getInsertUserData().get("l_status"));

        // Sync runs after the profile is stored, so the log scan below also covers the profile
        // fetch.
        activity.syncButton.performClick();
        TestBackend.idleUntil(() -> "Sync Successful".equals(ShadowToast.getTextOfLatestToast()));
        // Neither the PIN nor the lock's password reaches the log.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("5555") || item.msg.contains("4521"));
        }
    }

    private static Set<Thread> volleyThreads() {
        // Volley threads are picked out by class-name prefix among all live threads.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && t.getClass().getName().startsWith("com.android.volley."))
                .collect(Collectors.toSet());
    }

    @Test
    public void profileFetchesLeaveNoVolleyThreadsRunning() {
        storeAccount(backend.createAccount("Uma", "9000000034", "5555", "DEMO"), "9000000034");
        // The request queue is created first so its own threads are already in before; only
        // threads started later must end.
        AppController.getInstance().getRequestQueue();
        Set<Thread> before = volleyThreads();
        main();
        // Create and resume each fetch the profile; the threads that carried them end.
        TestBackend.idleUntil(() -> profileStored() && before.containsAll(volleyThreads()));
    }

    @Test
    public void openingsAreUploadedAndClearedOnlyWhenAccepted() throws Exception {
        // With a token the server rejects, the upload fails with Invalid token and the openings
        // must stay stored.
        storeAccount("unknown-token", "9000000031");
        store.insertOpenedOrNot(new JSONArray().put(new JSONObject().put("imei", "880123")
                .put("auth", "OTP").put("date_time", "2025-01-01 10:00:00")));
        main();
        TestBackend.idleUntil(() -> ShadowToast.showedToast("Invalid token"));
        assertFalse(store.getOpenedLockDetails().isEmpty());

        // Storing an account with a token the server issued lets the next screen upload the
        // openings and clear them.
        storeAccount(backend.createAccount("Uma", "9000000031", "5555", "DEMO"), "9000000031");
        main();
        TestBackend.idleUntil(() -> store.getOpenedLockDetails().isEmpty() && profileStored());
    }

    @Test
    public void modeButtonsOpenTheirScreensAndBackTwiceLeaves() {
        storeAccount("t", "9000000032");
        BaseMainActivity activity = main().get();
        // OTP and AUTO both open CaptureActivity and differ only in the ActivityFrom extra.
        activity.otpButton.performClick();
        Intent otp = shadowOf(activity).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), otp.getComponent().getClassName());
        assertEquals("OTP", otp.getStringExtra("ActivityFrom"));
        activity.autoButton.performClick();
        Intent auto = shadowOf(activity).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), auto.getComponent().getClassName());
        assertEquals("AUTO", auto.getStringExtra("ActivityFrom"));
        activity.listButton.performClick();
        assertEquals(ListDevicesActivity.class.getName(), startedClass(activity));

        // The first back only warns; the second finishes the screen.
        activity.onBackPressed();
        assertEquals("Press Once Again to Exit!", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void logoutForgetsTheAccountAndReturnsToLogin() {
        storeAccount("t", "9000000033");
        BaseMainActivity activity = main().get();
        activity.logoutButton.performClick();
        assertTrue(activity.isFinishing());
        assertTrue(store.getInsertUserData().isEmpty());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BaseLoginActivity.class.getName(), next.getComponent().getClassName());

        // The login screen built from the started intent must show its form rather than skip
        // ahead, since the account row is gone.
        BaseLoginActivity login = Robolectric.buildActivity(BaseLoginActivity.class, next).setup().get();
        assertFalse(login.isFinishing());
        assertEquals(View.VISIBLE, login.loginLayout.getVisibility());
    }
}
