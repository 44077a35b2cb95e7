/*
 * Settings screen. It has a close control, a language picker dialog, a confirmed delete of answer
 * history and learned state, and a button that cycles the "answer_histry" preference through "1",
 * "2" and "0". It also has links to the terms of use and the privacy policy. onCreate sets up the
 * header and calls setupViews, which wires each control and then calls refreshLabels.
 * refreshLabels rewrites every label through localize and reapplies showAnswerHistorySetting.
 * showAnswerHistorySetting maps the stored mode to a button background and a label, so it runs
 * after language changes and after each toggle.
 */
package com.garrebex.vlj_g_b1;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrebex.vlj_common.locale.LocaleProvider;
import com.garrebex.vlj_common.util.Logger;
import com.garrebex.vlj_common.view.FrameButtonPlus;
import com.garrebex.vlj_common.view.ImageButtonPlus;
import com.garrebex.vlj_common.view.TextViewAutoResizeFont;
import com.garrebex.vlj_g_b1.bean.LanguageBean;
import com.garrebex.vlj_g_b1.common.BaseActivity;
import com.garrebex.vlj_g_b1.training.database.TrainingDatabase2;

import jp.co.nttls.vlj.g.b2.R;

/**
 * 設定画面.
 *
 */
public class SettingActivity extends BaseActivity {

    // --------------------------------------------------------------
    // Private methods
    // --------------------------------------------------------------

    private void setupViews() {
        // Close
        ImageView settingImgClose = (ImageView) findViewById(R.id.settingImgClose);
        // Closing slides the screen downward, matching onClickBack and the back key.
        settingImgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.activity_down_enter, R.anim.activity_down_exit);
            }
        });

        // Language
        final TextView langText = (TextView) findViewById(R.id.jpnBtn);
        // Shows the stored display name from the "grammer" preferences, or the default locale's
        // display name when none is stored.
        String langName = getSharedPreferences("grammer", MODE_PRIVATE).getString("select_lang_disp", LocaleProvider.getDefaultLocale().getDisplayName());
        langText.setText(langName);
        langText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LanguageSelectDialog dialog = LanguageSelectDialog.newInstance();
                // After a language is picked, the button text shows the new name and every label
                // is re-localized, because localize results depend on the language.
                dialog.setListener(new LanguageSelectDialog.OnLanguageSelectedListener() {
                    @Override
                    public void onLanguageSelected(LanguageBean lang) {
                        Logger.log("Selected language = " + lang.displayName);

                        langText.setText(lang.displayName);

                        refreshLabels();
                    }
                });
                dialog.show(getSupportFragmentManager(), "LanguageSelection");
            }
        });

        // Initial labelling pass, which also draws the current answer-history mode.
        refreshLabels();

        // History delete.
        FrameButtonPlus frameLayout2 = (FrameButtonPlus) findViewById(R.id.frameLayout2);
        frameLayout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SettingActivity.this);
                // Not cancelable, so the dialog closes only through one of its two buttons.
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setMessage(localize("108"));
                alertDialogBuilder.setPositiveButton(localize("183"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Starts as null so the finally block closes the database only if
                                // the constructor succeeded.
                                TrainingDatabase2 db=null;
                                try {
                                    db = new TrainingDatabase2(getApplicationContext());
                                    // History is cleared first and then learned state, inside one
                                    // open database.
                                    db.clearHistory();
                                    db.clearLearned();
                                } finally {
                                    if(db != null)
                                        db.close();
                                }
                                dialog.dismiss();
                            }
                        });
                // A null listener means the negative button just dismisses the dialog.
                alertDialogBuilder.setNegativeButton(localize("98"), null);
                alertDialogBuilder.show();
            }
        });

        // Answer history.
        ImageButtonPlus answerHistryControlBtn = (ImageButtonPlus) findViewById(R.id.answerHistryControlBtn);
        answerHistryControlBtn.setOnClickListener(new View.OnClickListener() {
            // Read once when the listener is created; after that the mode is tracked in this field
            // and saved on each click.
            String                 answer_histry = getPref("answer_histry");
            final TextView  answerHistryText   = (TextView)findViewById(R.id.answerHistryText);
            @Override
            public void onClick(View v) {
                // Cycles "1" to "2", "2" to "0", and any other value (including "0" or a missing
                // preference) to "1".
                if("1".equals(answer_histry)) {
                    answer_histry = "2";
                    answerHistryText.setText(localize("112"));
                } else if("2".equals(answer_histry)) {
                    answer_histry = "0";
                    answerHistryText.setText(localize("110"));
                } else {
                    answer_histry = "1";
                    answerHistryText.setText(localize("111"));
                }
                // Redraws the button and label for the new mode. This overwrites the text set just
                // above, adding the "※" prefix for Japanese.
                showAnswerHistorySetting(answer_histry);
                // Saved after the display update, so the next screen start reads the new mode.
                savePreference("answer_histry", answer_histry);
            }
        });
        int btnWidth = frameLayout2.getWidth();
        langText.setWidth(btnWidth);
        showAnswerHistorySetting(getPref("answer_histry"));

        // User agreement and Privacy policy
        ((TextView) findViewById(R.id.userAgreementTxt)).setText(localize("C47"));
        ((TextView) findViewById(R.id.privacyPolicyTxt)).setText(localize("C48"));
        
        // In promo builds, two setting rows are hidden.
        if(TopActivity.isPromo) {
            ((LinearLayout) findViewById(R.id.elmLayoutInit2)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.elmLayoutInit3)).setVisibility(View.GONE);
        }
    }

    /**
     * Re-reads every label view and sets its localized text. The answer-history label depends on
     * the mode, so it is redrawn from the saved preference.
     */
    private void refreshLabels() {
        TextViewAutoResizeFont titleTxt = (TextViewAutoResizeFont)findViewById(R.id.headerTxtTitle);
        TextView lang = (TextView)findViewById(R.id.settingLanguage);
        TextView history = (TextView)findViewById(R.id.answerHistry);
        TextView setting = (TextView)findViewById(R.id.answerHistryControl);
        TextView oneDay = (TextView)findViewById(R.id.answerHistryBtnText);
        TextView userAgreementTxt = (TextView)findViewById(R.id.userAgreementTxt);
        TextView privacyPolicyTxt = (TextView)findViewById(R.id.privacyPolicyTxt);

        titleTxt.setText(localize("104"));
        lang.setText(localize("105"));
        history.setText(localize("106"));
        setting.setText(localize("109"));
        oneDay.setText(localize("107"));
        userAgreementTxt.setText(localize("C47"));
        privacyPolicyTxt.setText(localize("C48"));

        showAnswerHistorySetting(getPref("answer_histry"));
    }

    /**
     * "1" shows the semi background, "2" the manual background, and any other value (including "0"
     * or null) the auto background, each with its own localized label. In Japanese every label
     * gets a "※" prefix.
     */
    public void showAnswerHistorySetting(String answer_histry) {
        ImageView answerHistryControlBtn = (ImageView) findViewById(R.id.answerHistryControlBtn);
        TextView answerHistryText = (TextView)findViewById(R.id.answerHistryText);
        String s = null;

        if("1".equals(answer_histry)) {
            answerHistryControlBtn.setBackgroundResource(R.drawable.btn_config_semi);
            s = localize("111");
            if(isJapanese())
                s = "※" + s;
        } else if("2".equals(answer_histry)) {
            answerHistryControlBtn.setBackgroundResource(R.drawable.btn_config_manual);
            s = localize("112");
            if(isJapanese())
                s = "※" + s;
        } else {
            answerHistryControlBtn.setBackgroundResource(R.drawable.btn_config_auto);
            s = localize("110");
            if(isJapanese()) {
                s = "※" + s;
            }
        }
        answerHistryText.setText(s);
    }

    // --------------------------------------------------------------
    // Public methods
    // --------------------------------------------------------------

    @Override
    public void onClickBack(View v) {
        finish();
        overridePendingTransition(R.anim.activity_down_enter, R.anim.activity_down_exit);
    }

    // --------------------------------------------------------------
    // Overriding methods
    // --------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        setupHeader(R.string.titleSetting, false,false, false,0);
        setupViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // BACK sets RESULT_CANCELED and finishes with the downward slide. Other keys return false
        // without calling the superclass.
        if( keyCode == KeyEvent.KEYCODE_BACK ){
            setResult(RESULT_CANCELED, null);
            finish();
            overridePendingTransition(R.anim.activity_down_enter, R.anim.activity_down_exit);
            return true;
        }
        return false;
    }
    
    // --------------------------------------------------------------
    // 各種タップ動作
    // --------------------------------------------------------------
    public void onUserAgreement(View view) {
        // Opens the URI held in a string resource with an ACTION_VIEW intent, so another app on
        // the device displays it.
        Uri uri = Uri.parse(getString(R.string.termofuse));
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(it);
    }
    
    public void onPrivacyPolicy(View view) {
        // Same as onUserAgreement, but for the privacy policy resource.
        Uri uri = Uri.parse(getString(R.string.privacypolicy));
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(it);
    }
}
