/*
 * Shows a generic message dialog whose title, message, optional MID line, icon type, button labels
 * and closing behaviour all come from the arguments set by newInstance. The host activity must
 * implement MessageListener, and the OK and Cancel clicks report this instance's request_id to it.
 * isCancel decides whether a click also closes the dialog; when it is false only the listener is
 * notified. Back and Search are consumed and outside touches are ignored, so the buttons are the
 * only way to act on the dialog.
 */
package com.garrebex.vlj_common.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrebex.vlj_common.view.TextViewPlus;

import jp.co.nttls.vlj.g.b2.R;

public class MessageDialog extends DialogFragment {

    private MessageListener listener;
    private int requestId;

    /**
     * Each parameter goes into the argument Bundle under its own key, and onCreateDialog reads
     * every one back; a renamed key reads as null, 0 or false.
     */
    public static MessageDialog newInstance(int requestId, String title, String message, String mid, int type, String okLabel, String cancelLabel, boolean isCancel)
    {
        MessageDialog fragment = new MessageDialog();
        Bundle args = new Bundle();
        args.putInt("request_id", requestId);
        args.putString("title", title);
        args.putString("message", message);
        args.putString("mid", mid);
        args.putInt("type", type);
        args.putString("ok_button_label", okLabel);
        args.putString("cancel_button_label", cancelLabel);
        args.putBoolean("is_cancel", isCancel);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Throws ClassCastException when the activity does not implement MessageListener.
        listener = (MessageListener) activity;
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
        dialog.setContentView(R.layout.dialog_message);

        // タッチ禁止：
        dialog.setCanceledOnTouchOutside(false);

        // バックキー禁止：
        dialog.setCancelable(false);

        // レイアウトを設定
        double ratio=0.9;// 画面幅の90%の大きさに設定

        // サイズ取得
        double width=getResources().getDisplayMetrics().widthPixels*ratio;
        WindowManager.LayoutParams lp =dialog.getWindow().getAttributes() ;
        // Only the width is set, to 90% of the screen: 1080 px gives 972 px.
        lp.width =  (int)width;
        dialog.getWindow().setAttributes(lp);

        // Kept in a field so the click handlers report this instance's id; it is re-read on each
        // onCreateDialog().
        requestId = this.getArguments().getInt("request_id");

        String title = this.getArguments().getString("title");
        String message = this.getArguments().getString("message");
        String mid = this.getArguments().getString("mid");
        int type = this.getArguments().getInt("type");
        String okLabel = this.getArguments().getString("ok_button_label");
        String cancelLabel = this.getArguments().getString("cancel_button_label");
        // Final so the click handlers below can capture it.
        final boolean isCancel = this.getArguments().getBoolean("is_cancel");

        // バックボタン
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consumes Back and Search; combined with setCancelable(false), this means only
                // the buttons act on the dialog.
                if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH) {
                    // do nothing
                    return true;
                }
                return false;
            }
        });

        TextView titleTextView = (TextView)dialog.findViewById(R.id.titleTextView);
        titleTextView.setText(title);

        // アイコン表示
        ImageView imageView = (ImageView)dialog.findViewById(R.id.imageView);

        // type 0 hides the icon, 1 shows the warning drawable and 2 shows the error drawable; any
        // other value leaves the ImageView as the layout defines it.
        switch (type) {
            case 0:
                imageView.setVisibility(View.GONE);
                break;
            case 1:
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageResource(R.drawable.warning);
                break;
            case 2:
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageResource(R.drawable.error);
                break;
        }

        TextView midTextView = (TextView)dialog.findViewById(R.id.midTextView);
        // A null or empty mid hides the line; otherwise it shows with a prefix, so "1234" becomes
        // "MID:1234".
        if (TextUtils.isEmpty(mid)) {
            midTextView.setVisibility(View.GONE);
        } else {
            midTextView.setVisibility(View.VISIBLE);
            midTextView.setText(String.format("MID:%s", mid));
        }

        TextView messageTextView = (TextView)dialog.findViewById(R.id.messageTextView);
        messageTextView.setText(message);

        TextViewPlus okButton = (TextViewPlus)dialog.findViewById(R.id.button1);
        okButton.setText(okLabel);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // dismiss
                if (isCancel) {
                    dialog.dismiss();
                }
                listener.onOkClicked(requestId);
            }
        });

        TextViewPlus cancelButton = (TextViewPlus)dialog.findViewById(R.id.button2);

        // An empty or null label hides the Cancel button and attaches no handler, leaving OK as
        // the only button.
        if (TextUtils.isEmpty(cancelLabel)) {
            cancelButton.setVisibility(View.GONE);
        } else {
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setText(cancelLabel);

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    if (isCancel) {
                        dialog.dismiss();
                    }
                    listener.onCancelClicked(requestId);
                }
            });
        }
        return dialog;
    }

    /**
     * Implemented by the host activity; both callbacks receive the request_id the dialog was
     * created with.
     */
    public interface MessageListener {
        public void onOkClicked(int requestId);
        public void onCancelClicked(int requestId);
    }
}
