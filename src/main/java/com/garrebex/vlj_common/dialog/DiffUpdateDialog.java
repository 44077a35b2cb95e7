/*
 * Shows an update prompt that has no title and can't be cancelled, sized to 90% of the screen
 * width. Its labels come from the host activity's lookupMessage codes, and the file size, MID and
 * downloaded flag come from the arguments set by newInstance. The host activity must implement
 * DiffUpdateListener (cast in onAttach) and be a CommonAuthActivity (cast in onCreateDialog).
 * button1 dismisses and calls onDismissed. button2 dismisses and calls onUpdate with the
 * downloaded flag. button3 opens the system Wi-Fi settings without closing the dialog.
 */
package com.garrebex.vlj_common.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.garrebex.vlj_common.activity.CommonAuthActivity;
import com.garrebex.vlj_common.view.TextViewPlus;

import jp.co.nttls.vlj.g.b2.R;

public class DiffUpdateDialog extends DialogFragment {

    /**
     * Set in onAttach from the host activity; the two buttons that close the dialog report through
     * it.
     */
    private DiffUpdateListener listener;


    /**
     * Creates the fragment with an empty argument Bundle so the three-argument overload can fetch
     * it with getArguments() and fill it; used alone, onCreateDialog reads null for file_size and
     * mid and false for the flag.
     */
    public static DiffUpdateDialog newInstance()
    {
        DiffUpdateDialog fragment = new DiffUpdateDialog();
        // 引数をセット
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The keys written here ("file_size", "mid", "isDiffDownloaded") are the ones onCreateDialog() reads back.
     * A renamed key reads back as null or false.
     */
    public static DiffUpdateDialog newInstance(String fileSize, String mid, boolean isDiffDownloaded)
    {
        DiffUpdateDialog fragment = DiffUpdateDialog.newInstance();
        // 引数をセット
        Bundle args = fragment.getArguments();
        args.putString("file_size", fileSize);
        args.putString("mid", mid);
        args.putBoolean("isDiffDownloaded", isDiffDownloaded);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Throws ClassCastException as soon as the fragment attaches to an activity that does not
        // implement DiffUpdateListener, rather than at the first click.
        listener = (DiffUpdateListener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // ダイアログを生成:DialogFragment用のuse public Dialog(Context context)
        final Dialog dialog = new Dialog(getActivity());
        // DialogにWindow featureにNO TITLEを設定する
        final Window window = dialog.getWindow();
        // requestFeature must run before setContentView below, because Android rejects feature
        // requests once content has been added.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        // ウインドウの背景（ダイアログ自体の背景を透明にする）
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // ビュー設定：
        dialog.setContentView(R.layout.dialog_diff_update);

        // タッチ禁止：
        dialog.setCanceledOnTouchOutside(false);

        // バックキー禁止：
        dialog.setCancelable(false);

        // レイアウトを設定
        double ratio=0.9;// 画面幅の90%の大きさに設定

        // サイズ取得
        double width=getResources().getDisplayMetrics().widthPixels*ratio;
        WindowManager.LayoutParams lp =dialog.getWindow().getAttributes() ;
        // Only the width is set, truncated to int: a 1080 px wide screen gives (int)(1080 * 0.9) =
        // 972 px. The height keeps whatever the window attributes already had.
        lp.width =  (int)width;
        dialog.getWindow().setAttributes(lp);

        // Read once here and captured by button2's handler; a missing key reads as false.
        boolean isDiffDownloaded = this.getArguments().getBoolean("isDiffDownloaded");

        final TextView titleView = (TextView) dialog.findViewById(R.id.titleTextView);
        titleView.setText(((CommonAuthActivity) getActivity()).lookupMessage("C39"));

        final TextView titleLabel = (TextView) dialog.findViewById(R.id.titleLabel);
        titleLabel.setText(((CommonAuthActivity) getActivity()).lookupMessage("C20"));

        TextViewPlus updateButton = (TextViewPlus) dialog.findViewById(R.id.button1);
        updateButton.setText(((CommonAuthActivity) getActivity()).lookupMessage("C18"));

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                dismiss();
                listener.onDismissed();
            }
        });

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                // Consumes Back and Search so neither closes the dialog, in line with
                // setCancelable(false); every other key returns false and gets default handling.
                if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH) {
                    // do nothing
                    return true;
                }
                return false;
            }
        });

        // 更新しないボタン:
        TextViewPlus declineButton = (TextViewPlus) dialog.findViewById(R.id.button2);
        // The flag picks the label: true shows C19 and false shows C11. The same flag is passed to
        // onUpdate when this button is clicked.
        declineButton.setText(isDiffDownloaded ? ((CommonAuthActivity) getActivity()).lookupMessage("C19"):((CommonAuthActivity) getActivity()).lookupMessage("C11"));
        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                dismiss();
                // The dialog is dismissed before the listener runs, so the listener works with the
                // dialog already closing.
                listener.onUpdate(isDiffDownloaded);
            }
        });

        // WIFI設定ボタン
        TextViewPlus wifiButton = (TextViewPlus) dialog.findViewById(R.id.button3);
        wifiButton.setText(((CommonAuthActivity) getActivity()).lookupMessage("C9"));

        wifiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                // Opens the system Wi-Fi settings on top; this button does not dismiss, so the
                // dialog is still shown when the user comes back.
                startActivity(intent);
            }
        });
        final TextView sizeLabel = (TextView) dialog.findViewById(R.id.sizeLabel);
        // replaceAll treats "XXX" as a regular expression and file_size as a replacement string.
        // Every occurrence is substituted, and any $ or \ in file_size is interpreted rather than
        // copied literally.
        sizeLabel.setText(((CommonAuthActivity) getActivity()).lookupMessage("C21").replaceAll("XXX", getArguments().getString("file_size")));

        // wifiLabel
        final TextView wifiLabel = (TextView) dialog.findViewById(R.id.wifiLabel);
        wifiLabel.setText(((CommonAuthActivity) getActivity()).lookupMessage("C22"));

        // MID:
        String mid = getArguments().getString("mid");
        final TextView midTextView = (TextView) dialog.findViewById(R.id.midTextView);
        midTextView.setText(mid);

        return dialog;
    }

    /**
     * Implemented by the host activity: onUpdate receives the isDiffDownloaded argument unchanged,
     * and onDismissed carries no data.
     */
    public interface DiffUpdateListener {
        public void onUpdate(boolean isDone);
        public void onDismissed();
    };
}
