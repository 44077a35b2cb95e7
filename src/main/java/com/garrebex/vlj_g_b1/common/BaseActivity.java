/*
 * Shared base for the app's screens. On creation it converts a legacy boolean "language"
 * preference into a stored language code. It reads and writes the private "grammer" preferences
 * file, resolves UI text through LocalizationManager using the stored "select_lang" value, fills
 * in the common header views, and starts the training, learning, talk and settings screens. Slide
 * animations for those screens come from directions that subclasses set through the set*Direction
 * methods before the navigation handlers run. Saving "select_lang" also refreshes the localizer,
 * and opening a lesson video first checks for an active network, otherwise showing a localized
 * error dialog.
 */
package com.garrebex.vlj_g_b1.common;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrebex.vlj_common.activity.CommonActivity;
import com.garrebex.vlj_common.bean.LangConfBean;
import com.garrebex.vlj_common.locale.LocaleProvider;
import com.garrebex.vlj_common.view.TextViewAutoResizeFont;
import com.garrebex.vlj_g_b1.ConversationActivity;
import com.garrebex.vlj_g_b1.LearningActivity;
import com.garrebex.vlj_g_b1.SettingActivity;
import com.garrebex.vlj_g_b1.TrainingList1Activity;
import com.garrebex.vlj_g_b1.bean.LanguageBean;
import com.garrebex.vlj_g_b1.localization.LocalizationManager;
import com.garrebex.vlj_g_b1.database.GrammarDatabaseHelper;

import java.io.UnsupportedEncodingException;

import jp.co.nttls.vlj.g.b2.R;

/**
 * Activityの基底クラス。<br>
 * アニメーション演出などを実装する。<br>
 * <br>
 *
 */
@SuppressLint("Registered")
public class BaseActivity extends CommonActivity {

    public static String NO_SELECTION = "-1";
    /**
     * Slide direction chosen per navigation target; animateTransition maps each value to one
     * enter/exit animation pair.
     */
    public static enum Direction {
        LEFT, RIGHT, TOP, BOTTOM
    }
    /**
     * Used by onClickTalk, onClickLearning and onClickTraining; each stays null until its setter
     * is called, so a subclass must set the directions for the buttons it shows.
     */
    private Direction talkDirection;
    private Direction learningDirection;
    private Direction trainingDirection;
    /**
     * Obtained in onCreate; localize, reloadLocalization and the network dialog all go through it,
     * so they work only after onCreate.
     */
    private LocalizationManager localizer;
    /**
     * Every preference helper reassigns this to the same private "grammer" file before reading or
     * writing.
     */
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getInstance keeps one manager per process, built with the first activity that asks for
        // it.
        localizer = LocalizationManager.getInstance(this);

        prefs = getSharedPreferences("grammer", Context.MODE_PRIVATE);
        // The legacy boolean "language" key is converted here. When it is true, the system locale
        // becomes the selected language; either way the key is removed, so this block runs at most
        // once per install.
        if(prefs.contains("language")) {
            // languageから移行
            final SharedPreferences.Editor editor = prefs.edit();
            if (getBooleanPref("language")) {
                // languageがtrueの場合はselect_langとselect_lang_dispを設定する
                LanguageBean defaultLang = new LanguageBean();
                // The system locale supplies both the language code and its display name;
                // isSelected is set on the bean, but only the two strings are persisted.
                LangConfBean sysLocale = LocaleProvider.getSystem();
                defaultLang.displayName = sysLocale.getDisplayName();
                defaultLang.languageName = sysLocale.getLanguage();
                defaultLang.isSelected = true;
                editor.putString("select_lang", defaultLang.languageName);
                editor.putString("select_lang_disp", defaultLang.displayName);
                editor.commit();
            }
            // The key is removed even when the flag was false, so later launches skip the
            // conversion.
            editor.remove("language");
            editor.commit();
        }
    }

    protected final boolean isJapanese() {
        // getPref supplies a default when nothing is stored, so this is true for a stored "ja" or
        // for an unset preference whose default resolves to "ja".
        final String lang = getPref("select_lang");
        return TextUtils.equals(lang, "ja");
    }

    /**
     * 指定された識別子からローカライズした文言を得る
     * @param identifier 文言識別ラベル
     * @return ローカライズした文言
     */
    protected final String localize(final String identifier) {
        // 現在の言語情報を取得
        String selectLang =  getPref("select_lang");

        // An empty string comes back when the database is not ready or no row matches the
        // identifier and language.
        String localized = localizer.localize(identifier, selectLang);

        // The pattern matches a literal backslash followed by n in the stored text, and each match
        // becomes a real line break. For example, the stored A\nB becomes A, newline, B.
        String toStr = "\n";
        final String regex = "\\\\n";
        try {
            // The pattern is pure ASCII, so reading its ISO-8859-1 bytes as UTF-8 yields the same
            // characters.
            final byte[] fromBin = regex.getBytes("ISO-8859-1");
            final String fromStr = new String(fromBin, "UTF-8");

            localized = localized.replaceAll(fromStr, toStr);
        } catch (final UnsupportedEncodingException e) {
        }

        return localized;
    }

    protected boolean isBusinessApp() {
        // The running package name is compared with a fixed business-edition name; the result
        // picks which transition banner the header shows.
        final String packageName = getPackageName();
        return packageName.equals("com.garrebex.vlj_g_b1biz");
    }

    /**
     * Hides the next and back icons when their flags are false, and when isTranslation is set adds
     * the business or promotion banner to the header frame. INVISIBLE keeps the icons' space in
     * the layout. Calling this twice with isTranslation adds a second banner, since addView
     * appends.
     */
    protected void setupHeader(final int next, final boolean isNext,
                               final boolean isBack, final boolean isTranslation,
                               int backFlag) {
        ImageView imgNext = (ImageView)findViewById(R.id.headerImgNext);
        ImageView imgBack = (ImageView)findViewById(R.id.headerImgBack);
        FrameLayout layoutTranslation = (FrameLayout)findViewById(R.id.headerLayoutTransition);
        if (!isNext) {
            imgNext.setVisibility(View.INVISIBLE);
}
        if (!isBack) {
            imgBack.setVisibility(View.INVISIBLE);
}
        if (isTranslation) {
            if (isBusinessApp()) {
                // The banner is inflated with no parent, so its root's XML layout parameters are
                // not applied and the frame gives it default ones.
                layoutTranslation.addView(getLayoutInflater().inflate(R.layout.transition_bussiness, null));
            }else {
                layoutTranslation.addView(getLayoutInflater().inflate(R.layout.transition_promotion, null));
            }
        }
    }

    /**
     * Same steps as setupHeader after first setting the title text; the current layout must
     * contain all four header ids before this is called.
     */
    protected void setupHeaderWithTitle(final String title, final boolean isNext,
                                        final boolean isBack, final boolean isTranslation, int backFlag) {
        final TextViewAutoResizeFont txtTitle = (TextViewAutoResizeFont)findViewById(R.id.headerTxtTitle);
        final ImageView imgNext = (ImageView)findViewById(R.id.headerImgNext);
        final ImageView imgBack = (ImageView)findViewById(R.id.headerImgBack);
        final FrameLayout layoutTranslation = (FrameLayout)findViewById(R.id.headerLayoutTransition);

        txtTitle.setText(title);
        if (!isNext) {
            imgNext.setVisibility(View.INVISIBLE);
        }

        if (!isBack) {
            imgBack.setVisibility(View.INVISIBLE);
        }

        if (isTranslation) {
            if (isBusinessApp()) {
                layoutTranslation.addView(getLayoutInflater().inflate(R.layout.transition_bussiness, null));
            }else {
                layoutTranslation.addView(getLayoutInflater().inflate(R.layout.transition_promotion, null));
            }
        }
    }
    /**
     * トレーニングボタンが選択されたときの処理。<br>
     * <br>
     *
     * @param view ビュー
     */
    public void onClickTraining(final View view) {
        final Intent intent = new Intent(this, TrainingList1Activity.class);
        // CLEAR_TOP makes the system finish the activities above an existing training list
        // instance in the back stack instead of stacking a new copy on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);
        // The override must follow startActivity immediately to apply to this transition.
        animateTransition(trainingDirection);
    }

    /**
     * 設定ボタンが選択されたときの処理。<br>
     *
     * @param view
     */
    public void onClickMenu(final View view) {
        // Unlike the other handlers, this uses the application context, replaces the intent's
        // flags with setFlags, and plays no custom animation.
        final Intent intent = new Intent(getApplicationContext(), SettingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * 学習ボタンが選択されたときの処理。<br>
     * <br>
     *
     * @param view ビュー
     */
    public void onClickLearning(final View view) {
        final Intent intent = new Intent(this, LearningActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        animateTransition(learningDirection);
    }

    /**
     * トークボタンが選択されたときの処理。<br>
     * <br>
     *
     * @param view ビュー
     */
    public void onClickTalk(final View view) {
        final Intent intent = new Intent(this, ConversationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        animateTransition(talkDirection);
    }

    public void onClickBack(final View view) {
        // Finishes this screen with the default exit animation.
        finish();
    }
    public void onClickBackBtn(final View view) {
        finish();
    }

    /**
     * 指定の名前でSharedPreferencesからboolean値を得る
     * @param name 名前
     * @return boolean値
     */
    public boolean getBooleanPref(final String name) {
        prefs = getSharedPreferences("grammer", Context.MODE_PRIVATE);
        // A missing key reads as false.
        return prefs.getBoolean(name, false);
    }

    /**
     * 指定の名前でSharedPreferencesからString値を得る
     * @param name 名前
     * @return String値
     */
    public String getPref(final String name) {
        // Only "select_lang" gets a default. It is the current locale's language when
        // LocaleProvider has one; otherwise "ja" is used after locale data is loaded from the
        // database. Any other name defaults to null.
        String defaultLang = null;
        if (TextUtils.equals(name, "select_lang")) {
            LangConfBean loadLang = LocaleProvider.getCurrent();

            if (loadLang != null) {
                // 起動時のロケール情報を既定値とする
                defaultLang = loadLang.getLanguage();
            } else {
                // The grammar database is opened only so LocaleProvider can load its locale data,
                // then closed; this call still returns "ja" because the loaded locale is not read
                // back here.
                GrammarDatabaseHelper dbhelper = new GrammarDatabaseHelper(getApplicationContext(), "grammar_memorization.sqlite");
                SQLiteDatabase db = dbhelper.getReadableDatabase();
                LocaleProvider.loadLocale(getApplicationContext(), db);
                db.close();
                dbhelper.close();

                defaultLang = "ja";
            }
        }

        prefs = getSharedPreferences("grammer", MODE_PRIVATE);
        // A stored value always takes precedence over the default computed above.
        return prefs.getString(name, defaultLang);
    }

    /**
     * 指定の名前・値でSharedPreferencesにテキストデータを保存する
     * @param name 名前
     * @param str String値
     */
    public void savePreference(final String name, final String str) {
        prefs = getSharedPreferences("grammer",  MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(name, str);
        // commit writes synchronously, so the value is stored before the localizer is refreshed
        // below.
        editor.commit();

        // Only a change of the selected language refreshes the shared localizer, using the new
        // code.
        if (TextUtils.equals(name, "select_lang")) {
            reloadLocalization(str);
        }
    }

    protected void setTalkDirection(final Direction direction) {
        // Without this call, onClickTalk passes null to animateTransition; the two setters below
        // play the same role for learning and training.
        talkDirection = direction;
    }

    protected void setLearningDirection(final Direction direction) {
        learningDirection = direction;
    }

    protected void setTrainingDirection(final Direction direction) {
        trainingDirection = direction;
    }

    /**
     * Activity遷移時にアニメーション効果を適用する。<br>
     * シーンごとに異なるアニメーションを適用可能とする。<br>
     * <br>
     *
     * @param direction 遷移方向
     */
    public void animateTransition(final Direction direction) {
        // These zeros are never passed on: every enum case assigns both values, and the default
        // branch returns without overriding.
        int enterAnim = 0;
        int exitAnim = 0;

        switch (direction) {
            case LEFT:
                enterAnim = R.anim.activity_left_enter;
                exitAnim = R.anim.activity_left_exit;
                break;

            case RIGHT:
                enterAnim = R.anim.activity_right_enter;
                exitAnim = R.anim.activity_right_exit;
                break;

            // The names cross over: TOP maps to the down animation pair and BOTTOM to the up pair.
            case TOP:
                enterAnim = R.anim.activity_down_enter;
                exitAnim = R.anim.activity_down_exit;
                break;

            case BOTTOM:
                enterAnim = R.anim.activity_up_enter;
                exitAnim = R.anim.activity_up_exit;
                break;

            default:
                return;
        }

        overridePendingTransition(enterAnim, exitAnim);
    }

    private final void reloadLocalization(final String lang) {
        // The manager reloads its cache only while its enabled flag is set.
        localizer.refresh(lang);
    }

    /**
     * Builds a cancelable alert whose message and button text are localization identifiers 58 and
     * 183 in the selected language; the button's listener does nothing, so a tap just dismisses
     * it.
     */
    private void showNetworkErrorDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);

        final String lang =  getPref("select_lang");

        builder.setMessage(localizer.localize("58",lang));
        builder
                .setPositiveButton(localizer.localize("183",lang), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        // Cancelableを指定
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        dialog.show();
        // The message view exists only after show(), so the centering has to come after it.
        final TextView msgTxt = (TextView)dialog.findViewById(android.R.id.message);
        msgTxt.setGravity(Gravity.CENTER);
    }

    /**
     * Opens a lesson video in whichever app handles the URL. isDemand picks the talk video,
     * otherwise the grammar video, and grammarId 0, 1 or 2 picks the lesson. Any other id leaves
     * the path empty. Without an active network, the error dialog is shown instead.
     */
    public void openVideo(final boolean isDemand, final int grammarId){
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active.
        if(cm.getActiveNetworkInfo() != null){
            String path = new String();
            if (true == isDemand) {
                switch (grammarId) {
                    case 0 :
                        path = "http://ap1.lesson-host.example/vlj/app/vlj_g_b1/video/s001/talk";
                        break;
                    case 1 :
                        path = "http://ap1.lesson-host.example/vlj/app/vlj_g_b1/video/s002/talk";
                        break;
                    case 2 :
                        path = "http://ap1.lesson-host.example/vlj/app/vlj_g_b1/video/s003/talk";
                        break;
                }
            }
            else {
                switch (grammarId) {
                    case 0 :
                        path = "http://ap1.lesson-host.example/vlj/app/vlj_g_b1/video/s001/grammar";
                        break;
                    case 1 :
                        path = "http://ap1.lesson-host.example/vlj/app/vlj_g_b1/video/s002/grammar";
                        break;
                    case 2 :
                        path = "http://ap1.lesson-host.example/vlj/app/vlj_g_b1/video/s003/grammar";
                        break;
                }
            }
            Uri uri = Uri.parse(path);
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }else {
            showNetworkErrorDialog();
        }
    }
}
