/*
 * Guards the main screen with a PIN. On start it loads the PIN saved with the stored user data.
 * The login button opens BaseMainActivity and closes this screen only when the typed text matches
 * that PIN exactly.
 */
package in.co.norvivia.ilock_key.base_app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import app.db.DatabaseHelper;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;

import in.co.norvivia.ilock_key.R;

import java.util.HashMap;

public class BaseLoginPinActivity extends AppCompatActivity {
    public DatabaseHelper databaseHelper;
    /**
     * Stays empty when no user data is stored, so no non-empty PIN can match.
     */
    public String savedPin = "";
    public TextInputEditText pinEditText;
    public Button loginButton;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.activity_base_loginpin);
        databaseHelper = new DatabaseHelper(BaseLoginPinActivity.this);
        HashMap<String, String> userData = databaseHelper.getInsertUserData();
        // An empty map leaves savedPin unchanged.
        if (userData.size() > 0) {
            savedPin = userData.get("loginpin");
        }
        pinEditText = findViewById(R.id.loginpin_edit_text);
        loginButton = findViewById(R.id.btn_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pin = pinEditText.getText().toString();

                if (!pin.isEmpty()) {
                    // The comparison is exact and untrimmed, so a correct PIN with surrounding
                    // spaces fails.
                    if (savedPin.equals(pin)) {
                        Intent intent = new Intent(BaseLoginPinActivity.this, BaseMainActivity.class);
                        startActivity(intent);
                        // Finishing here removes the PIN screen, so back from the main screen does
                        // not return to it.
                        finish();
                    } else {
                        Toast.makeText(BaseLoginPinActivity.this, "Incorrect PIN ", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(BaseLoginPinActivity.this, "Please Enter Valid Details", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
