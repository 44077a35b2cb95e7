/*
 * Collects a user ID and password in a dialog that can't be cancelled, 90% of the screen wide,
 * prefilled from Preferences. The stored USER_ID fills the ID field, the save_password setting
 * sets the checkbox, and the password field gets as many '@' characters as the stored PWD_SIZE.
 * The first touch on the password field clears that placeholder and sets passwordEdited. Two text
 * watchers keep the login button enabled only while both fields are non-empty. The host activity
 * must implement LoginListener: login reports to onLogin, button2 reports the argument's auth type
 * to onAuthTypeSelected, and button3 opens Wi-Fi settings.
 */
package com.garrebex.vlj_common.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.garrebex.vlj_common.activity.CommonAuthActivity;
import com.garrebex.vlj_common.util.Preferences;
import com.garrebex.vlj_common.view.TextViewPlus;

import jp.co.nttls.vlj.g.b2.R;

public class LoginDialog extends DialogFragment {

    /**
     * Set in onAttach from the host activity and used by the login and auth-type buttons.
     */
    private LoginListener listener;

    /**
     * Becomes true once a touch has cleared the '@' placeholder; its value at click time is passed
     * to onLogin alongside the password.
     */
    protected boolean passwordEdited = false;

    /**
     * Stores authType under USER_AUTH_TYPE and mid under mid; onCreateDialog reads both back under
     * those keys.
     */
    public static LoginDialog newInstance(int authType, boolean autoLogin, String mid)
    {
        LoginDialog fragment = new LoginDialog();
        Bundle args = new Bundle();
        args.putInt("USER_AUTH_TYPE", authType);
        args.putString("mid", mid);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Throws ClassCastException when the activity does not implement LoginListener.
        listener = (LoginListener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // ダイアログを生成:DialogFragment用のuse public Dialog(Context context)
        final Dialog dialog = new Dialog(getActivity());
        // DialogにWindow featureにNO TITLEを設定する
        final Window window = dialog.getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        // ウインドウの背景（ダイアログ自体の背景を透明にする）
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // ビュー設定：
        dialog.setContentView(R.layout.dialog_login2);

        // タッチ禁止：
        dialog.setCanceledOnTouchOutside(false);

        // バックキー禁止：
        dialog.setCancelable(false);

        // レイアウトを設定
        double ratio=0.9;// 画面幅の90%の大きさに設定

        // サイズ取得
        double width=getResources().getDisplayMetrics().widthPixels*ratio;
        WindowManager.LayoutParams lp =dialog.getWindow().getAttributes() ;
        // Only the width changes: a 1080 px wide screen gives 972 px.
        lp.width =  (int)width;
        dialog.getWindow().setAttributes(lp);

        final int authType = getArguments().getInt("USER_AUTH_TYPE");
        // Defaults to an empty string when no ID was saved, which leaves the login button
        // disabled.
        String userId = Preferences.getString("USER_ID", "");

        String mid = getArguments().getString("mid");
        TextView midTextView = (TextView)dialog.findViewById(R.id.midTextView);
        midTextView.setText(mid);

        final TextView titleTextView1 = (TextView) dialog.findViewById(R.id.titleTextView);
        titleTextView1.setText(((CommonAuthActivity) getActivity()).lookupMessage("C4"));

        final TextView loginTxtLabel1 = (TextView) dialog.findViewById(R.id.loginTxtLabel);
        loginTxtLabel1.setText(((CommonAuthActivity) getActivity()).lookupMessage("C5"));

        // ユーザーID
        final EditText loginUserEditText1 = (EditText) dialog.findViewById(R.id.loginUserEditText);
        loginUserEditText1.setText(userId);
        loginUserEditText1.setHint(((CommonAuthActivity) getActivity()).lookupMessage("C6"));

        // パスワード
        final EditText passwordEdit = (EditText) dialog.findViewById(R.id.loginPassEditText);
        passwordEdit.setHint(((CommonAuthActivity) getActivity()).lookupMessage("C7"));

        // パスワード保存 チェックボックス
        passwordEdited = false;
        final CheckBox savePasswordBox = (CheckBox)dialog.findViewById(R.id.savePasswordCheckBox);
        savePasswordBox.setText(((CommonAuthActivity) getActivity()).lookupMessage("C8"));
        // Defaults to checked when no choice has been saved.
        savePasswordBox.setChecked(Preferences.getBoolean("save_password", true));

        // 保存されているパスワードのサイズ
        int pwdSize = Preferences.getInt("PWD_SIZE", 0);
        // 保存されているパスワードの文字数分の@を設定する
        final StringBuilder sb = new StringBuilder();
        // PWD_SIZE 8 gives "@@@@@@@@"; 0 leaves the field empty, so the login button starts
        // disabled.
        for (int i=0;i<pwdSize;i++) {
            sb.append("@");
        }
        // Both fields get their text before the watchers are added at the end, so these setText
        // calls do not trigger them; the initial button state is computed explicitly below.
        passwordEdit.setText(sb.toString());

        // パスワードフィールドにタッチされたとき
        passwordEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The first touch clears the placeholder and marks the password as edited; later
                // touches keep what was typed. passwordEdited is reset to false above on every
                // build, so a recreated dialog starts from the placeholder again. Returning false
                // lets the EditText still handle the touch. Clearing also runs the password
                // watcher, which disables login until both fields are filled.
                if (!passwordEdited) {
                    passwordEdit.setText("");
                    passwordEdited = true;
                }
                return false;
            }
        });

        // 登録ボタン:
        TextView button1 = (TextView)dialog.findViewById(R.id.button1);

        String userPass = passwordEdit.getText().toString();
        // Enabled only when both the stored ID and the placeholder are non-empty: a saved ID with
        // PWD_SIZE 0 starts disabled.
        button1.setEnabled(TextUtils.isEmpty(userId) || TextUtils.isEmpty(userPass) ? false : true);
        button1.setText(((CommonAuthActivity) getActivity()).lookupMessage("C10"));

        final TextView button1_new = button1;
        button1_new.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Both fields are read at click time. If the password field was never touched,
                // userPass is the '@' placeholder and passwordEdited is false.
                EditText passwordEdit = (EditText) dialog.findViewById(R.id.loginPassEditText);

                final EditText userEdit = (EditText) dialog.findViewById(R.id.loginUserEditText);
                final String userId = userEdit.getText().toString();
                final String userPass = passwordEdit.getText().toString();

                // The dialog is dismissed before onLogin runs.
                dismiss();
                listener.onLogin(userId, userPass, savePasswordBox.isChecked(), passwordEdited);
            }
        });

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consumes Back and Search so they cannot close the dialog; other keys return
                // false for default handling.
                if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH) {
                    // do nothing
                    return true;
                }
                return false;
            }
        });

        TextViewPlus button2 = (TextViewPlus) dialog.findViewById(R.id.button2);
        // authType 3 shows C11 and any other value shows C12. The click handler passes authType
        // back unchanged.
        button2.setText(authType == 3 ? ((CommonAuthActivity) getActivity()).lookupMessage("C11"):((CommonAuthActivity) getActivity()).lookupMessage("C12"));

        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                dismiss();
                listener.onAuthTypeSelected(authType);
            }
        });

        // WIFI設定ボタン
        TextViewPlus wifiButton = (TextViewPlus) dialog.findViewById(R.id.button3);
        wifiButton.setText(((CommonAuthActivity) getActivity()).lookupMessage("C9"));

        wifiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                // Opens the system Wi-Fi settings without dismissing, so the dialog is still there
                // afterwards.
                startActivity(intent);
            }
        });

        // ユーザーID（入力チェック用）
        final EditText loginUserEditText2 = (EditText) dialog.findViewById(R.id.loginUserEditText);
        loginUserEditText2.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
                // The login button is enabled only while both the user ID and the password are
                // non-empty; this watcher checks the new ID against the current password.
                if (TextUtils.isEmpty(arg0.toString()) || TextUtils.isEmpty(passwordEdit.getText().toString())) {
                    button1_new.setEnabled(false);
                } else {
                    button1_new.setEnabled(true);
                }
            }
        });

        // パスワード（入力チェック用）
        final EditText passwordEdit2 = (EditText) dialog.findViewById(R.id.loginPassEditText);
        passwordEdit2.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
                // Mirrors the user ID watcher with the roles swapped, so editing either field
                // re-evaluates the same rule.
                if (TextUtils.isEmpty(loginUserEditText2.getText().toString()) || TextUtils.isEmpty(arg0.toString())) {
                    button1_new.setEnabled(false);
                } else {
                    button1_new.setEnabled(true);
                }
            }
        });

        return dialog;
    }

    /**
     * Implemented by the host activity; onLogin receives the raw field texts, the checkbox state
     * and passwordEdited.
     */
    public interface LoginListener {
        public void onLogin(String id, String pass, boolean savePassword, boolean passwordEdited);
        public void onAuthTypeSelected(int authType);
    };
}
