/*
 * Drives the login screen against the backend server. Registering or logging in shows the OTP form
 * and stores a pending account. A stored pending account opens straight on the OTP form and
 * verifies a resent code, while a stored active account goes to the PIN screen. Bad input, a
 * rejected login and a missing location all keep the form. The @Before step gives every test a
 * last-known network fix and location permissions. Server answers are awaited with
 * TestBackend.idleUntil, since they arrive through the main looper, and local state is read back
 * with DatabaseHelper.
 */
package in.co.norvivia.ilock_key.base_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import app.db.DatabaseHelper;
import in.co.norvivia.ilock_key.TestBackend;

import java.util.HashMap;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class BaseLoginActivityTest {
    /**
     * Getting the server in a field initializer sets the proxy before any activity under test
     * makes a request.
     */
    private final BackendServer backend = TestBackend.server();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void giveLocationFix() {
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(12.97);
        fix.setLongitude(77.59);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private BaseLoginActivity launch() {
        // MAIN with the LAUNCHER category, as a start from the launcher delivers.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, BaseLoginActivity.class);
        return Robolectric.buildActivity(BaseLoginActivity.class, launcher).setup().get();
    }

    private static void toastSays(String text) {
        // Idles the looper until the latest toast equals text, failing after 15 seconds.
        TestBackend.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void registerShowsOtpFormAndReeditReopensRegisterForm() {
        BaseLoginActivity login = launch();
        login.registerPageTab.performClick();
        assertEquals(View.VISIBLE, login.registerLayout.getVisibility());
        login.registerUsernameEditText.setText("Asha");
        login.registerMobileEditText.setText("9000000001");
        login.registerPinEditText.setText("1234");
        login.registerClientEditText.setText("DEMO");
        login.registerButton.performClick();

        // The OTP form appears only after the server answers, so the test waits for it rather than
        // asserting at once.
        TestBackend.idleUntil(() -> login.otpLayout.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, login.registerLayout.getVisibility());
        assertEquals("9000000001", login.mobileText.getText().toString());
        // The stored row must hold status D, the entered PIN, the token the screen keeps and an
        // imei value containing 880123, and the backend must have issued an OTP for the number.
        HashMap<String, String> user = new DatabaseHelper(app).getInsertUserData();
        assertEquals(login.token, user.get("token"));
        assertEquals("D", user.get("l_status"));
        assertEquals("1234", user.get("loginpin"));
        assertTrue(user.get("imei").contains("880123"));
        assertTrue(backend.lastOtp("9000000001") != null);

        // Re-edit returns to the form the OTP came from: registration here, login in the next
        // test.
        login.reeditButton.performClick();
        assertEquals(View.VISIBLE, login.registerLayout.getVisibility());
        assertEquals(View.GONE, login.loginLayout.getVisibility());
        assertEquals(View.GONE, login.otpLayout.getVisibility());
    }

    @Test
    public void loginShowsOtpFormAndReeditReopensLoginForm() {
        backend.createAccount("Ravi", "9000000002", "4321", "DEMO");
        BaseLoginActivity login = launch();
        login.usernameEditText.setText("Ravi");
        login.mobileEditText.setText("9000000002");
        login.loginPinEditText.setText("4321");
        login.loginButton.performClick();

        TestBackend.idleUntil(() -> login.otpLayout.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, login.loginLayout.getVisibility());
        HashMap<String, String> user = new DatabaseHelper(app).getInsertUserData();
        assertEquals(login.token, user.get("token"));
        assertEquals("D", user.get("l_status"));
        assertEquals("4321", user.get("loginpin"));
        assertTrue(backend.lastOtp("9000000002") != null);

        login.reeditButton.performClick();
        assertEquals(View.VISIBLE, login.loginLayout.getVisibility());
        assertEquals(View.GONE, login.registerLayout.getVisibility());
        assertEquals(View.GONE, login.otpLayout.getVisibility());
    }

    @Test
    public void satelliteOnlyLocationLogsInAndItsListenerIsRemoved() {
        backend.createAccount("Devi", "9000000005", "3333", "DEMO");
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        // Only GPS is enabled, with its own last fix, so the login must go through without the
        // network provider.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.97);
        fix.setLongitude(77.59);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        ActivityController<BaseLoginActivity> controller = Robolectric.buildActivity(BaseLoginActivity.class).setup();
        BaseLoginActivity login = controller.get();
        login.usernameEditText.setText("Devi");
        login.mobileEditText.setText("9000000005");
        login.loginPinEditText.setText("3333");
        login.loginButton.performClick();
        TestBackend.idleUntil(() -> login.otpLayout.getVisibility() == View.VISIBLE);

        // A fix ends the updates; a later tap asks again, until the screen is destroyed.
        shadowOf(locationManager).simulateLocation(fix);
        // Idling delivers the simulated fix, after which no update listener may remain.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        // A further tap asks for updates again and registers exactly one listener.
        login.registerButton.performClick();
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners().size());
        // Destroying the screen must remove the listener still registered.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void pendingAccountVerifiesResentOtpAndOpensMainScreen() throws Exception {
        // A stored row with status D makes the screen open on the OTP form instead of the login
        // form.
        String token = backend.createAccount("Mina", "9000000003", "1111", "DEMO");
        new DatabaseHelper(app).insertUserData(token, "D", "OTP", "", "", "Mina", new JSONArray(), "", "9000000003", "1111");
        BaseLoginActivity login = launch();
        assertEquals(View.VISIBLE, login.otpLayout.getVisibility());
        assertEquals(View.GONE, login.loginLayout.getVisibility());

        login.otpEditText.setText("000000");
        // A wrong code must give Invalid OTP and start nothing.
        login.verifyOtpButton.performClick();
        toastSays("Invalid OTP");
        assertNull(shadowOf(login).getNextStartedActivity());

        // The resend toast names the number; lastOtp then reads the code the server issued for it.
        login.resendOtpButton.performClick();
        toastSays("OTP sent to 9000000003");
        login.otpEditText.setText(backend.lastOtp("9000000003"));
        login.verifyOtpButton.performClick();

        // The screen finishes and BaseMainActivity follows; the stored status moves from D to A
        // and the PIN is kept.
        TestBackend.idleUntil(login::isFinishing);
        assertEquals(BaseMainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        HashMap<String, String> user = new DatabaseHelper(app).getInsertUserData();
        assertEquals("A", user.get("l_status"));
        assertEquals("1111", user.get("loginpin"));
    }

    @Test
    public void activeAccountGoesToPinScreen() {
        // Status A sends the screen straight to the PIN screen: it finishes during setup, with no
        // form shown.
        new DatabaseHelper(app).insertUserData("t", "A", "OTP", "", "", "Mina", new JSONArray(), "", "9000000009", "1111");
        BaseLoginActivity login = launch();
        assertTrue(login.isFinishing());
        assertEquals(BaseLoginPinActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rejectedLoginsStayOnTheForm() {
        backend.createAccount("Kiran", "9000000004", "2222", "DEMO");
        BaseLoginActivity login = launch();
        // Empty fields are refused with a toast straight away, with no wait; the verify button
        // with an empty code gives the same toast.
        login.loginButton.performClick();
        assertEquals("Please Enter Valid Details", ShadowToast.getTextOfLatestToast());
        login.verifyOtpButton.performClick();
        assertEquals("Please Enter Valid Details", ShadowToast.getTextOfLatestToast());

        login.usernameEditText.setText("Kiran");
        login.mobileEditText.setText("9000000004");
        login.loginPinEditText.setText("9999");
        // A wrong PIN for an existing account: the server answer keeps the OTP form hidden,
        // nothing is stored and the progress dialog is closed.
        login.loginButton.performClick();
        toastSays("Invalid login details");
        assertEquals(View.GONE, login.otpLayout.getVisibility());
        assertTrue(new DatabaseHelper(app).getInsertUserData().isEmpty());
        assertTrue(!login.progressHelper.dialog.isShowing());

        // With coarse location denied, the location toast appears at once, without waiting on the
        // server.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        login.loginPinEditText.setText("2222");
        login.loginButton.performClick();
        assertEquals("Cannot Get Location Make Sure Internet and Location(GPS) Enabled", ShadowToast.getTextOfLatestToast());
    }
}
