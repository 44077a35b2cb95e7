/*
 * Shows the Ezoeshiki menu by putting an EzoeshikiMenuFragment into the contentsFragment
 * container. Localized labels and a Japanese flag go to it through its arguments. Each public
 * method taking a View opens one screen and ignores the View. Two of them open HTMLViewActivity
 * with a file path made from the app's files directory and a string resource formatted with the
 * selected language. That language is read from the "grammer" preferences and falls back to the
 * current locale's language.
 */
package com.garrebex.vlj_g_b1;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;

import com.garrebex.vlj_common.ezoeshiki.EzoeshikiMenuFragment;
import com.garrebex.vlj_common.locale.LocaleProvider;
import com.garrebex.vlj_common.view.ImageButtonPlus;
import com.garrebex.vlj_common.view.TextViewAutoResizeFont;
import com.garrebex.vlj_g_b1.common.BaseActivity;
import com.garrebex.vlj_g_b1.ezoeshiki.EzoeshikiFeatures;
import com.garrebex.vlj_g_b1.ezoeshiki.HTMLViewActivity;
import com.garrebex.vlj_g_b1.ezoeshiki.HierarchicalStructure;

import jp.co.nttls.vlj.g.b2.R;

public class EzoeshikiMenuActivity extends BaseActivity{
	private static final String TAG = "EzoeshikiMenuActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

    	setContentView(R.layout.activity_ezoeshikim_menu);
		// While this screen is in front, the volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// ヘッダーの「次へボタン」を表示しない
        ImageButtonPlus next = (ImageButtonPlus)this.findViewById(R.id.headerImgNext);
        next.setVisibility(View.INVISIBLE);
		
		//--- メニュー部分の設定 ---//
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		EzoeshikiMenuFragment menu = new EzoeshikiMenuFragment();
		Bundle args = new Bundle();
		// Labels are localized here, so the fragment receives finished text for each entry, not
		// message numbers.
		args.putBoolean("isGrammer", true);
		args.putBoolean("isSelectedJapanese", isJapanese());
		args.putString("ezoeshikiCenter", localize("114"));
		args.putString("ezoeshikiFeatures", localize("115"));
		args.putString("kindOfPartOfSpeech", localize("116"));
		args.putString("typeOfParticle", localize("117"));
		args.putString("hierarchicalStructure", localize("118"));

		menu.setArguments(args);
		// Replacing under the tag "contentsFragment" means the container holds only this menu,
		// even when onCreate runs again.
		ft.replace(R.id.contentsFragment, menu, "contentsFragment");
		ft.commit();
		
		//--- ヘッダーのタイトル設定 ---//
		TextViewAutoResizeFont titleView = (TextViewAutoResizeFont)this.findViewById(R.id.headerTxtTitle);
		titleView.setText(localize("113"));
	}
	/**
	 * 絵を使って概要へ
	 * 
	 * @param v
	 */
	public void ezoeshikiFeatures(View v) {
		Intent intent = new Intent(this, EzoeshikiFeatures.class);
		startActivity(intent);
	}
	/**
	 * 品詞の種類へ
	 * 
	 * @param v
	 */
	public void kindOfPartOfSpeech(View v) {
		Log.d(TAG, "kindOfPartOfSpeech");

		// getString formats the hinshiIchiran pattern with the language code, and the result is
		// joined to the files directory with no separator, so the pattern has to supply its own
		// leading slash.
		String path = getFilesDir().getPath() + getString(R.string.hinshiIchiran, getSelectedLanguage());
		Log.d(TAG, path);
		Intent intent = new Intent(this, HTMLViewActivity.class);
		intent.putExtra("URL", path);
		intent.putExtra("TITLE", localize("120"));
		startActivity(intent);
	}

	/**
	 * Reads "select_lang" from the private "grammer" preferences; when the key is unset, the
	 * language of LocaleProvider's current locale is used instead.
	 */
	private String getSelectedLanguage() {
		SharedPreferences pref = getSharedPreferences("grammer", Context.MODE_PRIVATE);
		return pref.getString("select_lang", LocaleProvider.getLocale().getLanguage());
	}

	/**
	 * 付属語の種類へ
	 * 
	 * @param v
	 */
	public void typeOfParticle(View v) {
		// Same path scheme as kindOfPartOfSpeech, using the joshiIchiran pattern and title label
		// 121.
		String path = getFilesDir().getPath() + getString(R.string.joshiIchiran, getSelectedLanguage());
		Intent intent = new Intent(this, HTMLViewActivity.class);
		intent.putExtra("URL", path);
		intent.putExtra("TITLE", localize("121"));
		startActivity(intent);
	}
	/**
	 * 階層型構造へ
	 * 
	 * @param v
	 */
	public void hierarchicalStructure(View v) {
		Intent intent = new Intent(this, HierarchicalStructure.class);
		startActivity(intent);
	}
	
	/**
	 * 前の画面に戻る
	 */
	@Override
	public void onClickBackBtn(View v) {
		// Runs the superclass back handling first, then closes this screen.
		super.onClickBackBtn(v);
		finish();

	}
	
}
