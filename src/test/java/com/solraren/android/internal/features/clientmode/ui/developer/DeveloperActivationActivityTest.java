/*
 * Drives DeveloperActivationActivity with the password that r2 reads from the application's
 * meta-data, set here in Robolectric's package info. enter types a password and submits it either
 * by the keyboard's Go action or by the button. On a match the test expects the activity to finish
 * with RESULT_OK and the developer_mode flag to be saved. On any other input it expects an
 * "Invalid password." toast, an activity that stays open, and no flag. The tests also cover a
 * password declared as a number and a manifest with no password at all.
 */
package com.solraren.android.internal.features.clientmode.ui.developer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.solraren.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeveloperActivationActivityTest {
    final Application app = RuntimeEnvironment.getApplication();

    DeveloperActivationActivity open(String declaredPassword) {
        Bundle metaData = new Bundle();
        // The key is r2's PASSWORD_META_DATA.
        metaData.putString("com.solraren.android.developer_password", declaredPassword);
        // With no password declared, the package info is left as Robolectric gives it.
        return openWith(declaredPassword == null ? null : metaData);
    }

    DeveloperActivationActivity openWith(Bundle metaData) {
        if (metaData != null) {
            // This replaces the application's meta-data in Robolectric's package manager. It must
            // happen before a password is entered, since r2 reads it through getApplicationInfo at
            // each check.
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        }
        return Robolectric.buildActivity(DeveloperActivationActivity.class).setup().get();
    }

    static void enter(DeveloperActivationActivity activity, String password, boolean byKeyboard) {
        EditText field = activity.findViewById(R.id.developer_password);
        field.setText(password);
        if (byKeyboard) {
            // Both submit paths are expected to behave alike, and the tests use each one.
            field.onEditorAction(EditorInfo.IME_ACTION_GO);
        } else {
            activity.findViewById(R.id.developer_password_button).performClick();
        }
    }

    boolean developerMode() {
        // This reads the same preference file and key that r2.a() writes.
        return app.getSharedPreferences("solraren_sdk", Context.MODE_PRIVATE).getBoolean("developer_mode", false);
    }

    @Test
    public void theDeclaredPasswordSwitchesDeveloperModeOn() {
        DeveloperActivationActivity activity = open("s3cret");
        enter(activity, "s3cret", true);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(developerMode());
    }

    @Test
    public void aPasswordDeclaredAsANumberPassesTypedAsWritten() {
        Bundle metaData = new Bundle();
        // putInt mimics how aapt stores a digits-only value, as an integer; r2 reads it as text
        // with String.valueOf, so typing "246810" matches.
        metaData.putInt("com.solraren.android.developer_password", 246810);
        DeveloperActivationActivity activity = openWith(metaData);
        enter(activity, "246810", false);
        assertTrue(activity.isFinishing());
        assertTrue(developerMode());
    }

    @Test
    public void aWrongPasswordByButtonOrKeyboardIsRefusedAndTheScreenStays() {
        DeveloperActivationActivity activity = open("s3cret");
        enter(activity, "guess", false);
        assertEquals("Invalid password.", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // r2 compares with equals, so the same word in different case is refused.
        enter(activity, "S3CRET", true);
        assertEquals("Invalid password.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertFalse(developerMode());
    }

    @Test
    public void withNoPasswordDeclaredNothingPasses() {
        DeveloperActivationActivity activity = open(null);
        // With no password declared, even empty input fails, because r2 requires a non-empty
        // declared value.
        enter(activity, "", false);
        assertEquals("Invalid password.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
