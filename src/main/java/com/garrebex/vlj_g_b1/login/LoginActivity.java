/*
 * Shows a password screen: the login button compares the entered text with a fixed string, and on
 * a match it stores login=true and the id from PasswordHelper in the "grammer" preferences, then
 * finishes with RESULT_OK. A mismatch shows the failure labels, and the back key finishes with
 * RESULT_CANCELED.
 */
package com.garrebex.vlj_g_b1.login;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garrebex.vlj_common.view.ImageButtonPlus;

import jp.co.nttls.vlj.g.b2.R;

public class LoginActivity extends Activity
{
    private EditText passwordEdit;
    private TextView failLabel;
    private TextView failSubLabel;
    SharedPreferences.Editor editor;
    SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        initViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back is consumed and returns RESULT_CANCELED; other keys return false without reaching
        // the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(Activity.RESULT_CANCELED, null);
            finish();
            return true;
        }
        return false;
    }

    private void initViews()
    {
        setContentView(R.layout.activity_login);

        ((ImageButtonPlus) findViewById(R.id.loginBtn)).setOnClickListener(new View.OnClickListener() {
            // Held by the listener, so once a match has been seen it stays true for later clicks.
            boolean passwordOk = false;

            @Override
            public void onClick(View view) {
                if (passwordEdit.getText().toString().equals("PASSWORD_PLACEHOLDER")) {
                    passwordOk = true;
                }

                if (passwordOk) {
                    String id = PasswordHelper.getUserId(getApplicationContext());
                    prefs = getSharedPreferences("grammer", MODE_PRIVATE);
                    editor = prefs.edit();
                    editor.putBoolean("login", true);
                    editor.putString("id", id);
                    // commit writes synchronously, so the flag is saved before the result is
                    // delivered.
                    editor.commit();
                    setResult(RESULT_OK, null);
                    finish();
                } else {
                    LoginActivity.this.failLabel.setText(R.string.loginFail);
                    LoginActivity.this.failSubLabel.setText(R.string.loginFailE);
                }
            }
        });

        // Looked up after the listener is attached; the listener reads these fields only on click,
        // by which time they are set.
        this.passwordEdit = ((EditText) findViewById(R.id.loginEditText));
        // Input is capped at 20 characters.
        InputFilter[] filters = { new InputFilter.LengthFilter(20) };
        this.passwordEdit.setFilters(filters);
        this.failLabel = ((TextView) findViewById(R.id.loginTxtLabel));
        this.failSubLabel = ((TextView) findViewById(R.id.loginTxtSubLabel));
    }
}
