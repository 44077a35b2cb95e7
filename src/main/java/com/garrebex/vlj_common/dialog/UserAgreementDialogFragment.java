/*
 * Shows the terms of use from a bundled HTML asset in a WebView, with two buttons whose labels,
 * like the title, come from the hosting activity's lookupMessage. Agreeing stores the
 * USER_AGREEMENT preference as true, dismisses the dialog and calls the listener's onAgree.
 * Declining only dismisses the dialog and calls onDisagree. setListener must be called before
 * either button is pressed. Outside touches, Back and Search do not close the dialog, so the user
 * leaves it through one of the two buttons.
 */
package com.garrebex.vlj_common.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.garrebex.vlj_common.activity.CommonAuthActivity;
import com.garrebex.vlj_common.listener.AgreementListener;
import com.garrebex.vlj_common.util.Preferences;
import com.garrebex.vlj_common.view.TextViewPlus;

import jp.co.nttls.vlj.g.b2.R;

/**
 * 利用規約の有効・無効を示すダイアログを制御するフラグメント
 */
public class UserAgreementDialogFragment extends AuthDialog {
    private String text = "";
    private WebView webView;

    /** 同意・非同意を通知するリスナー */
    private AgreementListener listener;

    /** 利用規約 */
    public static boolean accepted;

    /**
     * 利用規約をダイアログに表示するUserAgreementDialogFragmentオブジェクトを返す。
     *
     * @return UserAgreementDialogFragment
     */
    public static UserAgreementDialogFragment newInstance() {
        UserAgreementDialogFragment fragment = new UserAgreementDialogFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * リスナーを設定
     *
     * @param listener リスナー
     */
    public void setListener(final AgreementListener listener) {
        // The listener is not kept in the arguments, so a fragment the system re-creates has no
        // listener until this is called again.
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity());
        Window window = dialog.getWindow();
        // This must precede setContentView, because a window feature cannot be requested once
        // content is added.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.fragment_dialog_user_agreement);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The width is 90% of the screen width, truncated.
        int width = (int)(metrics.widthPixels * 0.9);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = width;
        dialog.getWindow().setAttributes(params);

        // タイトル
        final TextView titleTextView = (TextView) dialog.findViewById(R.id.titleTextView);
        // The cast requires getActivity() to return a CommonAuthActivity; any other type throws
        // ClassCastException.
        titleTextView.setText(((CommonAuthActivity) getActivity()).lookupMessage("C1"));

        webView = (WebView) dialog.findViewById(R.id.webView);
        webView.loadUrl("file:///android_asset/user_agreement.html");

        TextViewPlus button1 = (TextViewPlus) dialog.findViewById(R.id.button1);
        // The labels for both buttons come from the host activity, and each cast has the same
        // CommonAuthActivity requirement as the title's.
        button1.setText(((CommonAuthActivity) getActivity()).lookupMessage("C2"));
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is written before the dialog is dismissed and before onAgree is called.
                Preferences.setBoolean("USER_AGREEMENT", true);
                dialog.dismiss();
                listener.onAgree();
            }
        });

        TextViewPlus button2 = (TextViewPlus) dialog.findViewById(R.id.button2);
        button2.setText(((CommonAuthActivity) getActivity()).lookupMessage("C3"));
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Declining writes no preference, so USER_AGREEMENT keeps whatever value it
                // already had.
                dialog.dismiss();
                listener.onDisagree();
            }
        });

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consumes Back and Search so that neither closes the dialog.
                return keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH;
            }
        });

        return dialog;
    }
}
