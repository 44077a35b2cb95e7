package com.garrebex.vlj_g_b1.ezoeshiki;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.garrebex.vlj_common.ezoeshiki.EzoeFeaturesFragment;
import com.garrebex.vlj_common.locale.LocaleProvider;
import com.garrebex.vlj_common.view.ImageButtonPlus;
import com.garrebex.vlj_common.view.TextViewAutoResizeFont;
import com.garrebex.vlj_g_b1.common.BaseActivity;

import jp.co.nttls.vlj.g.b2.R;

/**
 * 特徴説明を表示するActivity
 */
public class EzoeshikiFeatures extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Same base layout as HTMLViewActivity and HierarchicalStructure, with the fragment placed
		// into contentsFragment.
		setContentView(R.layout.activity_ezoeshiki_base);

		// ヘッダの設定
		setupHeader(R.drawable.banner, true,
				true, false, 0);

		// ヘッダの「次へ」 非表示
		ImageButtonPlus imgNext = (ImageButtonPlus) findViewById(R.id.headerImgNext);
		// INVISIBLE keeps the button's space in the header, so the layout does not shift.
		imgNext.setVisibility(View.INVISIBLE);

		// ヘッダの「戻る」表示
		ImageButtonPlus imgBack = (ImageButtonPlus) findViewById(R.id.headerImgBack);
		imgBack.setVisibility(View.VISIBLE);


		// フラグメントの表示
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		EzoeFeaturesFragment fragment = new EzoeFeaturesFragment();
		Bundle bundle = new Bundle();

		// Uses the stored select_lang, or the current locale's language if none is stored. Unlike
		// HierarchicalStructure, it is not narrowed to ja or en.
		String lang = getSharedPreferences("grammer", MODE_PRIVATE).getString("select_lang", LocaleProvider.getLocale().getLanguage());
		bundle.putString("lang", lang);

		fragment.setArguments(bundle);
		// On recreation the fragment manager brings back this fragment with its pages, which would
		// stay out of the pager of a fragment put in its place, so it is added on a first start only.
		if (savedInstanceState == null) {
			ft.replace(R.id.contentsFragment, fragment, "contentsFragment");
			ft.commit();
		}

		// ヘッダのタイトル設定
		TextViewAutoResizeFont txtTitle = (TextViewAutoResizeFont) findViewById(R.id.headerTxtTitle);
		// The title comes from localize key "119".
		txtTitle.setText(localize("119"));
	}
}
