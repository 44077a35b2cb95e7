/*
 * Shows a full-screen list of the languages offered by LocaleProvider and stores the one the user
 * taps. loadLanguages() sorts the language configs by order, drops hidden ones and those with
 * version 0, and marks the row that matches the initial language. The first tap checks the row and
 * starts a worker thread that schedules the handler 500 ms later. The handler writes the code and
 * display name to the "grammer" SharedPreferences, refreshes LocalizationManager, dismisses the
 * dialog and calls OnLanguageSelectedListener. The CLOSE argument decides whether the user can
 * leave without choosing: the Back key, the Search key and the done button.
 */
package com.garrebex.vlj_g_b1;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garrebex.vlj_common.bean.LangConfBean;
import com.garrebex.vlj_common.locale.LocaleProvider;
import com.garrebex.vlj_g_b1.localization.LocalizationManager;
import com.garrebex.vlj_g_b1.bean.LanguageBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import jp.co.nttls.vlj.g.b2.R;

public class LanguageSelectDialog extends DialogFragment {
    /**
     * Private "grammer" preferences file, assigned in onCreateDialog(); the handler writes the
     * chosen language here.
     */
    private SharedPreferences prefs;
    /**
     * Copied from the CLOSE argument; when false, the dialog can only end through a language tap.
     */
    private boolean closable;

    /**
     * Starts as the row that matches the initial language, or null, and is replaced by the tapped
     * row.
     */
    private LanguageBean selectedLanguage;

    private OnLanguageSelectedListener listener;

    private LocalizationManager textResolver;

    /**
     * Built with the no-argument Handler constructor, so messages run on the Looper of the thread
     * that constructed this dialog, not on the worker thread that sends them. The order matters:
     * the selection is saved and the localization refreshed before dismiss() runs and before the
     * listener receives the bean.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LanguageBean selection = saveSelection();
            dismiss();
            if (listener != null) listener.onLanguageSelected(selection);
        }
    };

    /**
     * Set by the first row tap and reset only when onCreateDialog() runs again. Later taps in the same dialog
     * are ignored, so the handler fires at most once per build.
     */
    protected boolean selectionPending;

    /**
     * ダイアログインスタンス生成 デフォルト
     *
     * @return ダイアログインスタンス
     */
    public static LanguageSelectDialog newInstance() {
        LanguageSelectDialog f = new LanguageSelectDialog();
        Bundle args = new Bundle();
        f.setArguments(args);

        // Closable by default; the two-argument factory overwrites this value with its close
        // parameter.
        args.putBoolean("CLOSE", true);
        return f;
    }

    /**
     * ダイアログインスタンス生成 パラメータ
     *
     * @param selection 現在の言語
     * @param close     ユーザーがダイアログを閉じられるか否か
     * @return ダイアログインスタンス
     */
    public static LanguageSelectDialog newInstance(String selection, boolean close) {
        LanguageSelectDialog f = newInstance();
        Bundle args = f.getArguments();

        // An empty or missing SELECTION lets onCreateDialog() fall back to the stored language,
        // but only when the dialog is closable.
        args.putString("SELECTION", selection);
        args.putBoolean("CLOSE", close);
        f.setArguments(args);
        return f;
    }

    /**
     * 言語設定リスナーをセット
     *
     * @param listener 言語設定リスナー
     */
    public void setListener(OnLanguageSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Builds one LanguageBean per visible config in ascending order, marking as selected each one
     * whose language code equals selection.
     */
    private List<LanguageBean> loadLanguages(final String selection) {
        List<LanguageBean> languages = new ArrayList<LanguageBean>();

        LangConfBean[] languageConf = LocaleProvider.getLanguageConfs();
        // Arrays.sort on objects is stable, so configs with equal order keep the order in which
        // LocaleProvider returned them.
        Arrays.sort(languageConf, new Comparator() {
            public int compare(Object o1, Object o2) {
                // 1番目の配列内容と2番目の配列内容を比較して、
                // 1番目のほうが大きい場合は1、同じ場合は0、1番目の方が小さい場合は-1を返す。
                int order1 = ((LangConfBean) o1).getOrder();
                int order2 = ((LangConfBean) o2).getOrder();
                return Integer.valueOf(order1).compareTo(order2);
            }
        });

        for (LangConfBean conf : languageConf) {


            // hidden の言語は表示しない
            if (conf.isHidden()) continue;

            // A version of 0 drops the language from the list, just as the hidden flag does.
            if (conf.version == 0) continue;

            LanguageBean languageBean = new LanguageBean();

            languageBean.displayName = conf.getDisplayName();
            languageBean.languageName = conf.getLanguage();
            // TextUtils.equals accepts null, so a null selection marks a row only if that config's
            // language code is also null.
            languageBean.isSelected = TextUtils.equals(selection, conf.getLanguage());

            languages.add(languageBean);
        }
        return languages;
    }

    /**
     * Returns the first marked language, or null when none matched; saveSelection() replaces a
     * null with the default language.
     */
    private LanguageBean findSelected(List<LanguageBean> languages) {
        for (LanguageBean language : languages) {
            if (language.isSelected) return language;
        }
        return null;
    }

    /**
     * Stores the chosen language code and display name under "select_lang" and "select_lang_disp".
     * When nothing is selected it falls back to LocaleProvider's default language. It relies on
     * prefs and textResolver, which are assigned only in onCreateDialog().
     */
    private LanguageBean saveSelection() {
        LanguageBean language = selectedLanguage;

        if (language == null) {

            language = new LanguageBean();

            language.languageName = LocaleProvider.getDefaultLanguage().getLanguage();
            language.displayName = LocaleProvider.getDefaultLanguage().getDisplayName();


        }

        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("select_lang", language.languageName); // language code
        editor.putString("select_lang_disp", language.displayName); // display name
        // commit() writes synchronously, so both values are stored before the resolver is
        // refreshed and before the listener runs.
        editor.commit();

        // Switches the shared LocalizationManager to the chosen language, so text the listener
        // localizes comes out in that language.
        textResolver.refresh(language.languageName);

        return language;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        selectionPending = false;

        // フルスクリーン
        Dialog dialog = new Dialog(getActivity(), R.style.CustomDialog);
        Window window = dialog.getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);

        int flag = WindowManager.LayoutParams.FLAG_FULLSCREEN;

        window.setFlags(flag, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setContentView(R.layout.fragment_dialog_select_lang);
        dialog.setCanceledOnTouchOutside(false);

        Bundle params = getArguments();

        closable = params.getBoolean("CLOSE");

        // setCancelable(false) stops Back from cancelling the dialog, and the key listener also
        // consumes Back and Search by returning true.
        if (!closable) {
            dialog.setCancelable(false);

            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH) {
                        return true;
                    }
                    return false;
                }
            });
        }

        prefs = getActivity().getSharedPreferences(
                "grammer", android.content.Context.MODE_PRIVATE);


        // 初期表示時の言語
        String selection = params.getString("SELECTION");

        // Example: a closable dialog with no SELECTION and nothing stored uses the default
        // language's code; a non-closable one keeps the empty value, so no row starts out checked.
        if (TextUtils.isEmpty(selection)) {

            if (closable) {
                selection = prefs.getString("select_lang", LocaleProvider
                        .getDefaultLanguage().getLanguage()); // language code
            }
        }

        final List<LanguageBean> languages = loadLanguages(selection);
        selectedLanguage = findSelected(languages);

        textResolver = LocalizationManager.getInstance(getActivity());

        TextView textView = (TextView) dialog.findViewById(R.id.language_selection_title);
        // The title is localized with the initial selection, which may be empty for a non-closable
        // dialog.
        textView.setText(textResolver.localize(
                "177",
                selection
        ));

        ImageButton doneButton = (ImageButton) dialog.findViewById(R.id.language_selection_ok);
        // GONE removes the done button from the layout when the dialog is not closable, so the
        // only way out is a row tap.
        doneButton.setVisibility(closable ? View.VISIBLE : View.GONE);

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses without saving or notifying the listener, so the previously stored
                // language stays in effect.
                dismiss();
            }
        });

        ListView list = (ListView) dialog.findViewById(R.id.language_selection);

        final LanguageAdapter adapter = new LanguageAdapter(getActivity(), languages);

        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the first tap counts until onCreateDialog() runs again; the row is checked
                // and redrawn right away, and the choice is taken from the same list the adapter
                // displays.
                if (!selectionPending) {
                    selectionPending = true;
                    adapter.setSelectedPosition(position);

                    selectedLanguage = languages.get(position);

                    // The thread does nothing but post a message timed on the uptime clock; the
                    // handler does the saving and the UI work.
                    final Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {

                            Message message = handler.obtainMessage();

                            long currentTime = SystemClock.uptimeMillis();

                            handler.sendMessageAtTime(message,
                                    currentTime + 500);
                        }
                    });
                    thread.start();
                }
            }
        });
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs once the dialog exists and stretches its window to match the parent in width and
        // height.
        super.onActivityCreated(savedInstanceState);
        Dialog dialog = getDialog();
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(params);
    }

    public interface OnLanguageSelectedListener {
        public void onLanguageSelected(LanguageBean language);
    }

    /**
     * Caches a row's views and highlight color; bind() shows the display name, highlights checked
     * rows and hides the check icon with INVISIBLE so the text does not move.
     */
    private static class LanguageRowHolder {
        LinearLayout rowContainer;
        TextView langName;
        ImageView checkedIcon;

        int selectedColor;

        public LanguageRowHolder(View row) {
            rowContainer = (LinearLayout) row.findViewById(R.id.language_select_row_container);
            langName = (TextView) row.findViewById(R.id.language_select_row_lang);
            checkedIcon = (ImageView) row.findViewById(R.id.language_select_row_checked);

            selectedColor = rowContainer.getResources().getColor(R.color.selected_lang);
        }

        public void bind(LanguageBean l) {
            langName.setText(l.displayName);
            rowContainer.setBackgroundColor(l.isSelected ? selectedColor : Color.WHITE);
            checkedIcon.setVisibility(l.isSelected ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private class LanguageAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        private List<LanguageBean> languages;

        public LanguageAdapter(Context context, List<LanguageBean> languages) {
            this.inflater = LayoutInflater.from(context);
            this.languages = languages;
        }

        public LanguageBean getLanguageAt(int position) {
            return languages.get(position);
        }

        /**
         * Marks only the given index as selected and clears the rest, then redraws the list.
         */
        public void setSelectedPosition(int selection) {
            for (int i = 0; i < getCount(); i++) {
                getLanguageAt(i).isSelected = (i == selection);
            }
            notifyDataSetChanged();
        }

        public int getCount() {
            return languages.size();
        }

        public Object getItem(int position) {
            return getLanguageAt(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            View rowLayout;
            LanguageRowHolder holder;

            // Inflates a row and stores a new holder in its tag only when nothing is recycled; a
            // recycled row reuses its holder and is rebound to the new position.
            if (convertView == null) {
                rowLayout = inflater.inflate(R.layout.fragment_dialog_select_lang_row, null);

                holder = new LanguageRowHolder(rowLayout);
                rowLayout.setTag(holder);
            } else {
                rowLayout = convertView;
                holder = (LanguageRowHolder) rowLayout.getTag();
            }

            LanguageBean language = getLanguageAt(position);
            holder.bind(language);

            return rowLayout;
        }
    }

}
