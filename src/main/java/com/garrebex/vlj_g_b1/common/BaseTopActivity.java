/*
 * Base for the app's top-level screens. On creation it sets the localization callback and moves a
 * legacy boolean "language" preference into "select_lang". It serves localized strings after
 * making sure LocaleProvider has loaded from grammar_memorization.sqlite. The selected language is
 * read from the "grammar" preferences file through getStringPref, which also decides isJapanese.
 * The click handlers open the learning, conversation, training and settings screens with
 * FLAG_ACTIVITY_CLEAR_TOP, and the first three then apply an optional slide animation.
 */
package com.garrebex.vlj_g_b1.common;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.garrebex.vlj_common.bean.LangConfBean;
import com.garrebex.vlj_common.locale.LocaleProvider;
import com.garrebex.vlj_g_b1.AuthActivity;
import com.garrebex.vlj_g_b1.ConversationActivity;
import com.garrebex.vlj_g_b1.LearningActivity;
import com.garrebex.vlj_g_b1.SettingActivity;
import com.garrebex.vlj_g_b1.TrainingList1Activity;
import com.garrebex.vlj_g_b1.localization.LocalizationManager;
import com.garrebex.vlj_g_b1.bean.LanguageBean;
import com.garrebex.vlj_g_b1.database.GrammarDatabaseHelper;

import java.io.UnsupportedEncodingException;

import jp.co.nttls.vlj.g.b2.R;

public abstract class BaseTopActivity extends AuthActivity {

	/**
	 * Reassigned from the same private "grammer" store by each preference read and in onCreate.
	 */
	SharedPreferences prefs;

	public static String NO_ID = "-1";

	public static enum TransitionDirection {
		LEFT, RIGHT, TOP, BOTTOM
	}

	private TransitionDirection learningTransition;
	private TransitionDirection talkTransition;
	private TransitionDirection trainingTransition;

	/**
	 * Points loginCallback at the LocalizationManager singleton, the same object onCreate assigns,
	 * so lookupMessage localizes through it.
	 */
	protected void setAuthHost() {

		LocalizationManager localizer = LocalizationManager
		        .getInstance(this);
		this.loginCallback = localizer;

	}

	@Override
	public final String lookupMessage(String key) {
		if (!LocaleProvider.isLoaded()) {
			SQLiteOpenHelper grammerdbh = new GrammarDatabaseHelper(this,
			        "grammar_memorization.sqlite");

			SQLiteDatabase grammardb = null;
			grammardb = grammerdbh.getWritableDatabase();
			LocaleProvider.load(this, grammardb);
			if (grammardb != null) {
				grammardb.close();
			}
		}
		final String selectLang = getStringPref("select_lang");
		String ret = loginCallback.localize(key, selectLang);
		try {
			// The pattern is the regex \\n, which matches a backslash followed by n; the
			// ISO-8859-1 to UTF-8 round trip leaves these ASCII characters unchanged.
			ret = ret.replaceAll(
			        new String("\\\\n".getBytes("ISO-8859-1"), "UTF-8"), "\n");
		} catch (UnsupportedEncodingException e) {
			// 問題があればそのまま
		}
		return ret;
	}

	public void applyTransition(final TransitionDirection transitionDirection) {

		final int enterAnim;
		final int exitAnim;

		// The top screens assign no direction, so a null one keeps the platform animation, as the
		// default branch does.
		if (transitionDirection == null) {
			return;
		}

		switch (transitionDirection) {
			case LEFT :
				enterAnim = R.anim.activity_left_enter;
				exitAnim = R.anim.activity_left_exit;

				break;

			case RIGHT :
				enterAnim = R.anim.activity_right_enter;
				exitAnim = R.anim.activity_right_exit;

				break;

			case TOP :
				enterAnim = R.anim.activity_down_enter;
				exitAnim = R.anim.activity_down_exit;

				break;

			case BOTTOM :
				enterAnim = R.anim.activity_up_enter;
				exitAnim = R.anim.activity_up_exit;

				break;

			default :
				return;
		}

		// overridePendingTransition affects the transition started just before it, so it has to
		// follow startActivity, as it does in each click handler.
		overridePendingTransition(enterAnim, exitAnim);

	}

	public boolean getBooleanPref(String key) {
		// Booleans missing from the store read as false, so in onCreate a legacy flag stored as
		// false is only removed.
		prefs = getSharedPreferences("grammer", MODE_PRIVATE);
		return prefs.getBoolean(key, false);
	}

	public String getStringPref(String key) {
		// Only "select_lang" gets a default: the selected language from LocaleProvider, or "ja"
		// when none is selected yet, in which case LocaleProvider is also loaded from the database
		// for later calls. Any other key defaults to null. Example: a fresh install with nothing
		// loaded returns "ja", so isJapanese is true.
		String argDefaultValue = null;
		if (TextUtils.equals(key, "select_lang")) {
			LangConfBean langConf = LocaleProvider.getSelectedLangConf();
			if (langConf != null) {
				argDefaultValue = langConf.getLanguage();
			} else {
				SQLiteOpenHelper grammerdbh = new GrammarDatabaseHelper(
				        getApplicationContext(),
				        "grammar_memorization.sqlite");

				SQLiteDatabase grammardb = null;
				grammardb = grammerdbh.getReadableDatabase();
				LocaleProvider.load(getApplicationContext(), grammardb);
				grammardb.close();
				grammerdbh.close();
				argDefaultValue = "ja";
			}
		}
		prefs = getSharedPreferences("grammer", MODE_PRIVATE);
		return prefs.getString(key, argDefaultValue);
	}

	@Override
	protected void onSyncReady() {
		// The layout in use must contain topImgDummy, or findViewById returns null and the next
		// line throws.
		final ImageView dummy = (ImageView) findViewById(R.id.topImgDummy);
		dummy.setVisibility(View.GONE);
	}

	public void onClickBack(View view) {
		this.finish();
	}

	public void onClickBackBtn(View view) {
		this.finish();
	}

	public void onClickLearning(View view) {
		Intent intent = null;
		intent = new Intent(this, LearningActivity.class);
		// CLEAR_TOP reuses a LearningActivity already on the back stack and finishes the screens
		// above it instead of stacking a second copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.startActivity(intent);
		applyTransition(learningTransition);
	}

	public void onClickMenu(View view) {
		Intent intent = new Intent(getApplicationContext(),
		        SettingActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	public void onClickTalk(View view) {
		Intent intent = null;
		intent = new Intent(this, ConversationActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.startActivity(intent);
		applyTransition(talkTransition);
	}

	public void onClickTraining(View view) {
		Intent intent = new Intent(this, TrainingList1Activity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		applyTransition(trainingTransition);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before any lookupMessage call, which dereferences loginCallback.
		this.loginCallback = LocalizationManager.getInstance(this);
		prefs = getSharedPreferences("grammer", MODE_PRIVATE);
		// 旧形式の "language" 設定を select_lang へ移行する
		if (prefs.contains("language")) {
			SharedPreferences.Editor edit = prefs.edit();
			// getBooleanPref reopens the same store; only a true legacy value writes the default
			// language code and display name.
			if (getBooleanPref("language")) {
				LanguageBean bean = new LanguageBean();
				LangConfBean langConf = LocaleProvider.getDefaultLangConf();
				bean.displayName = langConf.getDisplayName();
				bean.languageName = langConf.getLanguage();
				bean.isSelected = true;
				edit.putString("select_lang", bean.languageName);
				edit.putString("select_lang_disp", bean.displayName);
				edit.commit();
			}
			// Removing the key makes this migration run once; a second commit is needed because
			// the first one only happens in the true branch.
			edit.remove("language");
			edit.commit();
		}

	}

	@Override
	protected String getAppCode() {
		// Regular and business builds report different app codes; isBusinessApp decides by package
		// name.
		return !isBusinessApp() ? "vlj_g_b1"
		        : "vlj_g_b1_biz";
	}

	@Override
	protected final boolean isJapanese() {
		// Compares with "ja", so a missing selection counts as Japanese through getStringPref's
		// default.
		return TextUtils.equals(getStringPref("select_lang"), "ja");
	}

	protected boolean isBusinessApp() {
		return getPackageName().equals("com.garrebex.vlj_g_b1biz");
	}
}
