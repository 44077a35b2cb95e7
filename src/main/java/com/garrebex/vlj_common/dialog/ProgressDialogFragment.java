/*
 * Shows a non-cancellable dialog with a message, a progress bar and an "(n / max)" counter text. A
 * factory stores message, max and max_size in the arguments. onCreateDialog reads them back to
 * build the views, and setProgress and setMax then update those views. The bar and the text use
 * separate ranges: max_size sets the bar's range, while max is only the denominator of the counter
 * text. Counter updates go through a Handler message rather than straight to the view.
 */
package com.garrebex.vlj_common.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.co.nttls.vlj.g.b2.R;

/**
 * プログレスバーとメッセージとテキストを表示するダイアログを制御するフラグメント
 */
public class ProgressDialogFragment extends DialogFragment {
    /** プログレスバー */
    private ProgressBar progressBar;

    /** 進捗を表示するテキストビュー */
    private TextView progressTextView;

    /** 最大値 */
    private int max;

    /** プログレスバーの最大値 */
    private int maxSize;

    /**
     * Bundleに最大値を追加して、ProgressDialogFragmentオブジェクトを返す。
     *
     * @param message ダイアログに表示するメッセージ
     * @param max 最大値
     * @return ProgressDialogFragment
     */
    public static ProgressDialogFragment newInstance(final String message, final int max) {
        // The bar range equals the counter range here, so callers can pass the same value for size
        // and progress.
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putInt("max", max);
        args.putInt("max_size", max);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Bundleに最大値と最大値に対応するプログレスの最大値を追加して、ProgressDialogFragmentオブジェクトを返す。
     *
     * @param message ダイアログに表示するメッセージ
     * @param max 最大値
     * @param maxSize プログレスの最大値
     * @return ProgressDialogFragment
     */
    public static ProgressDialogFragment newInstance(final String message, final int max, final int maxSize) {
        // With max 10 and maxSize 100, the bar runs from 0 to 100 while the text counts to 10, so
        // setProgress(50, 5) shows a half-filled bar and "(5 / 10)".
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putInt("max", max);
        args.putInt("max_size", maxSize);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 進捗を設定し、進捗のテキストを設定
     *
     * @param size プログレスバーの値
     * @param progress 進捗
     */
    public void setProgress(final int size, final int progress) {
        // The bar and the text exist only after onCreateDialog has run; a call before that changes
        // neither.
        if (progressBar != null) {
            progressBar.setProgress(size);
        }

        // The counter text is set through the handler, so it is applied on the thread whose looper
        // the handler took when the fragment was constructed, not on the caller's thread.
        Message msg = new Message();
        Bundle data = new Bundle();
        data.putInt("progress", progress);
        msg.setData(data);
        handler.sendMessage(msg);
    }

    /**
     * 最大値を設定
     *
     * @param max プログレスの最大値
     */
    public void setMax(final int max) {
        // Kept in the arguments, so a dialog created later, or created again, uses it too. A bar
        // that exists already restarts at 0.
        getArguments().putInt("max_size", max);
        if (progressBar != null) {
            progressBar.setMax(max);
            progressBar.setProgress(0);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        Window window = dialog.getWindow();
        // This must come before setContentView, because the platform rejects a window feature
        // request after content has been added.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.fragment_dialog_progress_bar_and_spinner);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The width is 90% of the screen width, truncated: 1080 px gives 972.
        int width = (int)(metrics.widthPixels * 0.9);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = width;
        dialog.getWindow().setAttributes(params);

        Bundle args = getArguments();

        String message = args.getString("message");

        // This can differ from the value newInstance stored if setMax ran before the dialog was
        // built.
        maxSize = args.getInt("max_size");
        progressBar = (ProgressBar) dialog.findViewById(R.id.progressBar);
        progressBar.setMax(maxSize);

        TextView messageTextView = (TextView) dialog.findViewById(R.id.messageTextView);
        messageTextView.setText(message);

        max = args.getInt("max");
        progressTextView = (TextView) dialog.findViewById(R.id.progressTextView);
        // The counter starts at 1, not 0; with max 5 it reads "(1 / 5)" until the first
        // setProgress.
        progressTextView.setText("(1 / " + max + ")");

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes Back and Search, so neither closes the dialog; other
                // keys are passed on.
                return keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH;
            }
        });

        return dialog;
    }

    /** 非同期処理で設定された内容を表示するハンドラ */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int progress = msg.getData().getInt("progress");
            if (progressTextView != null) {
                // This reads the field max, which is set only in onCreateDialog, so setMax never
                // changes the denominator shown.
                progressTextView.setText("(" + progress + " / " + max + ")");
            }
        }
    };
}
