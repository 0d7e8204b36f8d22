/*
 * Screen that takes a password from a text field and, when the sdk helper accepts it, calls the
 * helper's no-argument a(), reports RESULT_OK to the caller and closes. The keyboard Go action and
 * the button both feed the same checkPassword, and onCreate creates the helper before the
 * listeners are attached.
 */
package com.solraren.android.internal.features.clientmode.ui.developer;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.solraren.android.R;
import com.solraren.android.sdk.r2;

/**
 * Activity for entering a password in order to switch into developer mode.
 */
public class DeveloperActivationActivity extends AppCompatActivity {

    /**
     * Public, and onCreate only creates it when it is still null, so an instance assigned before
     * onCreate is kept.
     */
    public r2 sdk;

    public final void setupListeners() {
        final EditText passwordField = findViewById(R.id.developer_password);

        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_GO) {
                    checkPassword(textView.getText().toString());
                    // Returning true consumes the Go action; other actions return false so the
                    // default editor handling still runs.
                    return true;
                }
                return false;
            }
        });

        Button button = findViewById(R.id.developer_password_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkPassword(passwordField.getText().toString());
            }
        });
    }

    public final void checkPassword(final String password) {
        if (sdk.a(password)) {
            sdk.a();
            setResult(RESULT_OK);
            finish();
        } else {
            // A rejected password leaves the activity open for another try and sets no result.
            Toast.makeText(this, "Invalid password.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (sdk == null) {
            sdk = new r2(getApplication());
        }

        setContentView(R.layout.solraren_developer_activation_activity);

        setupListeners();

        // A touch outside the window does not dismiss the activity, so the password screen stays
        // up until it finishes another way.
        this.setFinishOnTouchOutside(false);
    }
}
