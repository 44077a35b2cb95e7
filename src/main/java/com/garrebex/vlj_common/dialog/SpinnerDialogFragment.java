/*
 * Shows a non-cancellable, title-less dialog with a spinner layout and one message text taken from
 * its arguments. newInstance stores the message in a Bundle and onCreateDialog reads it back.
 * Because the message lives in the arguments, it is still there when the framework re-creates the
 * fragment.
 */
package com.garrebex.vlj_common.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import jp.co.nttls.vlj.g.b2.R;

/**
 * スピナーとメッセージを表示するダイアログを制御するクラス
 */
public class SpinnerDialogFragment extends DialogFragment {

    /**
     * Bundleにメッセージを渡してSpinnerDialogFragmentオブジェクトを返す。
     *
     * @param message ダイアログにセットする文字列
     * @return SpinnerDialogFragment
     */
    public static SpinnerDialogFragment newInstance(final String message) {
        SpinnerDialogFragment fragment = new SpinnerDialogFragment();
        Bundle args = new Bundle();
        args.putString("message", message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        Window window = dialog.getWindow();
        // This must precede setContentView, since requesting a window feature after content is
        // added throws.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.fragment_dialog_progress_spinner);
        dialog.setCanceledOnTouchOutside(false);
        // Together with the key listener below, neither outside touches nor Back dismiss the
        // dialog, so the code that showed it has to dismiss it.
        dialog.setCancelable(false);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The width is 90% of the screen width: 720 px gives 648.
        int width = (int)(metrics.widthPixels * 0.9);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = width;
        dialog.getWindow().setAttributes(params);

        Bundle args = getArguments();

        // A null message leaves the text view empty.
        String message = args.getString("message");

        TextView messageTextView = (TextView) dialog.findViewById(R.id.messageTextView);
        messageTextView.setText(message);

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes the Back and Search keys; other keys are not handled
                // here.
                return keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH;
            }
        });

        return dialog;
    }
}
