/*
 * Stores an active account with PIN 1234 and checks the PIN screen. An empty field and a wrong PIN
 * each give a toast and keep the screen open. The stored PIN finishes it and starts
 * BaseMainActivity.
 */
package in.co.norvivia.ilock_key.base_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import app.db.DatabaseHelper;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BaseLoginPinActivityTest {

    @Test
    public void pinUnlocksOnlyWithTheStoredPin() {
        Application app = RuntimeEnvironment.getApplication();
        // The PIN the screen compares against is the last field of this stored row.
        new DatabaseHelper(app).insertUserData("t", "A", "OTP", "", "", "Mina", new JSONArray(), "", "9000000020", "1234");
        BaseLoginPinActivity pin = Robolectric.buildActivity(BaseLoginPinActivity.class,
                new Intent(app, BaseLoginPinActivity.class)).setup().get();

        pin.loginButton.performClick();
        assertEquals("Please Enter Valid Details", ShadowToast.getTextOfLatestToast());
        pin.pinEditText.setText("9999");
        pin.loginButton.performClick();
        // The toast is trimmed before comparing, so spaces or line breaks around the text do not
        // matter.
        assertEquals("Incorrect PIN", ShadowToast.getTextOfLatestToast().trim());
        assertFalse(pin.isFinishing());

        pin.pinEditText.setText("1234");
        pin.loginButton.performClick();
        assertTrue(pin.isFinishing());
        assertEquals(BaseMainActivity.class.getName(), shadowOf(pin).getNextStartedActivity().getComponent().getClassName());
    }
}
