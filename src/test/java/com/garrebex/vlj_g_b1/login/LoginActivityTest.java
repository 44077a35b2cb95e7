/*
 * Robolectric test that builds LoginActivity on its own and checks it through its views and the
 * "grammer" preferences file. The password field cuts long input. A wrong password changes both
 * labels without finishing the screen. Back finishes with RESULT_CANCELED, and the login flag
 * stays false throughout.
 */
package com.garrebex.vlj_g_b1.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import jp.co.nttls.vlj.g.b2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The older password screen, started directly: a wrong password is refused, Back cancels. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void wrongPasswordIsRefusedAndBackCancels() {
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText password = (EditText) screen.findViewById(R.id.loginEditText);
        // The 31-character text is expected back as 20 characters, so the field has a 20-character
        // limit.
        password.setText("a-much-too-long-password-of-30c");
        assertEquals(20, password.getText().length());
        password.setText("wrong");
        screen.findViewById(R.id.loginBtn).performClick();

        assertEquals(screen.getString(R.string.loginFail), ((TextView) screen.findViewById(R.id.loginTxtLabel)).getText().toString());
        assertEquals(screen.getString(R.string.loginFailE), ((TextView) screen.findViewById(R.id.loginTxtSubLabel)).getText().toString());
        assertFalse(screen.isFinishing());
        // A refused password must not set the login flag.
        assertFalse(screen.getSharedPreferences("grammer", Context.MODE_PRIVATE).getBoolean("login", false));

        // true means the key is consumed; the screen then finishes as cancelled, not as signed in.
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertFalse(screen.getSharedPreferences("grammer", Context.MODE_PRIVATE).getBoolean("login", false));
    }
}
