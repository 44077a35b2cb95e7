/*
 * Shows a list of Information entries in a dialog that can't be cancelled, sized to 90% of the
 * screen in both directions, and calls the host's onInformationDismissed when the dialog is
 * dismissed. newInstance(list) stores the entries in the arguments. onCreateDialog blanks the date
 * of each entry that repeats the previous entry's date, then hands the list to InformationAdapter.
 * Each InformationViewHolder row hides the date when it is empty and renders the message as HTML
 * through an image getter that supplies no drawables and a tag handler that does nothing. Sizing
 * and the dismiss listener are set in onActivityCreated, after the dialog exists.
 */
package com.garrebex.vlj_common.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garrebex.vlj_common.activity.CommonAuthActivity;
import com.garrebex.vlj_common.callback.ActivityCallback;
import com.garrebex.vlj_common.connection.bean.Information;
import com.garrebex.vlj_common.util.Logger;
import com.garrebex.vlj_common.view.TextViewPlus;

import java.util.ArrayList;
import java.util.List;

import jp.co.nttls.vlj.g.b2.R;

import org.xml.sax.XMLReader;

public class InformationListDialog extends DialogFragment {

    /**
     * Set in onAttach; it is used only by the dismiss listener installed in onActivityCreated.
     */
    private ActivityCallback listener;

    public static InformationListDialog newInstance() {

        InformationListDialog fragment = new InformationListDialog();
        // 引数をセット
        Bundle args = new Bundle();
        // An empty Bundle is attached here so that the list overload can fetch it with
        // getArguments() and add to it.
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only this overload stores "INFORMATION". onCreateDialog() iterates that list, so an instance from the
     * no-argument newInstance gets a null list and fails in the loop.
     */
    public static InformationListDialog newInstance(ArrayList<Information> list) {

        InformationListDialog fragment = InformationListDialog.newInstance();
        // 引数をセット
        Bundle args = fragment.getArguments();
        args.putParcelableArrayList("INFORMATION", list);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        if (!(activity instanceof ActivityCallback)) {
            // The explicit check makes attach fail with a ClassCastException, which has no
            // message, before any dialog is built.
            throw new ClassCastException();
        }
        listener = (ActivityCallback) activity;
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
        dialog.setContentView(R.layout.fragment_dialog_info_list);

        // タッチ禁止：
        dialog.setCanceledOnTouchOutside(false);

        // バックキー禁止：
        dialog.setCancelable(false);

        // バックボタン
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH) {
                    // do nothing
                    return true;
                }
                return false;
            }
        });

        // 情報リスト
        ArrayList<Information> informations = getArguments().getParcelableArrayList("INFORMATION");
        ArrayList<Information> entries = new ArrayList<Information>();
        String beforeDate = null;
        // beforeDate holds the original date even after an entry is blanked, so dates A, A, A, B
        // show as A, hidden, hidden, B. A null or empty previous date never matches, so the first
        // entry always keeps its date.
        for (Information info : informations) {
            String date = info.getInfo_start_day();
            // 前回と同じ日付の場合
            if (!TextUtils.isEmpty(beforeDate) && beforeDate.equals(date)) {
                // 日付部分を非表示
                info.setInfo_start_day(null);
            }
            entries.add(info);
            beforeDate = date;
        }

        TextView titleTextView = (TextView) dialog.findViewById(R.id.informationTitleTextView);
        titleTextView.setText(((CommonAuthActivity) getActivity()).lookupMessage("C26"));

        TextViewPlus okButton = (TextViewPlus) dialog.findViewById(R.id.information_ok);
        okButton.setText(((CommonAuthActivity) getActivity()).lookupMessage("C27"));

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing here also fires the OnDismissListener set in onActivityCreated, which
                // notifies the host.
                dismiss();
            }
        });

        ListView list = (ListView) dialog.findViewById(R.id.information_list);

        // The adapter receives entries after the repeated dates were blanked, so rows only need to
        // check for an empty date.
        InformationAdapter adapter = new InformationAdapter(getActivity(), entries);
        list.setAdapter(adapter);

        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Sizing happens here, after onCreateDialog() has built the dialog. Width and height are 90% of the
        // screen: 1080x1920 px gives 972x1728 px.
        final Dialog dialog = getDialog();
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        final int screenWidth = dm.widthPixels;
        final int screenHeight = dm.heightPixels;
        final float percent = 0.9f;
        params.width = (int) (screenWidth * percent);
        params.height = (int) (screenHeight * percent);

        dialog.getWindow().setAttributes(params);

        // Installed here rather than in onCreateDialog; on dismissal it logs and calls
        // onInformationDismissed on the host.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {

                Logger.d("DISMISS", "dismiss");
                listener.onInformationDismissed();
            }
        });

    }

    /**
     * Adapter over a fixed list; each row's item id is simply its position.
     */
    private class InformationAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private List<Information> items; // 全項目

        public InformationAdapter(Context context, List<Information> items) {

            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        public Information getInformation(int position) {

            return items.get(position);
        }

        @Override
        public int getCount() {

            return items.size();
        }

        @Override
        public Object getItem(int position) {

            return getInformation(position);
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            InformationViewHolder holder;
            // A row is inflated only when the ListView offers no recycled view. The holder is kept
            // as the view's tag so recycled rows skip findViewById.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.fragment_dialog_info_list_row, null);

                holder = new InformationViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (InformationViewHolder) convertView.getTag();
            }

            Information info = getInformation(position);

            holder.bind(info);

            return convertView;
        }
    }

    /**
     * Caches a row's date and message views, looked up once per inflated row.
     */
    static class InformationViewHolder {

        TextView dateView;
        TextView messageView;

        public InformationViewHolder(View view) {

            this.dateView = (TextView) view.findViewById(R.id.information_date);
            this.messageView = (TextView) view.findViewById(R.id.information_message);
            // LinkMovementMethod makes links inside the HTML message tappable.
            this.messageView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        public void bind(Information info) {

            // 日付部分無し
            if (TextUtils.isEmpty(info.getInfo_start_day())) {
                this.dateView.setVisibility(View.GONE);
            }
            // 日付部分有り
            else {
                this.dateView.setVisibility(View.VISIBLE);
                this.dateView.setText(info.getInfo_start_day());
            }

            // The message is parsed as HTML on every bind; img tags get their drawable from
            // NullImageGetter, and unknown tags go to NoOpTagHandler.
            this.messageView.setText(Html.fromHtml(info.getInfo(), new NullImageGetter(), new NoOpTagHandler()));
        }
    }

    /**
     * Returns null for every image source, so no image is loaded for img tags.
     */
    static class NullImageGetter implements Html.ImageGetter {

        @Override
        public Drawable getDrawable(String imgPath) {
            return null;
        }
    }

    /**
     * Html calls this for tags it does not handle itself; the empty body adds no formatting for
     * them.
     */
    static class NoOpTagHandler implements Html.TagHandler {

        public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {

        }
    }
}
