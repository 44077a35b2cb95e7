/*
 * Grammar top menu. On every resume it makes sure the SELECT_CHAPTER_ID preference holds a
 * comma-separated list of chapter ids, filling it with all chapters of the current level when
 * empty. It then sets the localized labels, the lesson button image and the font sizes for the
 * selected language. selectChapter, which onClick also calls, opens ChapterSelectDialog seeded
 * with that stored list and the language. The other handlers start SelectQuestionActivity with a
 * fixed category_id, or GrammarSelectionActivity. The MessageListener callbacks do nothing.
 */
package com.garrebex.vlj_g_b1;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrebex.vlj_common.dialog.MessageDialog;
import com.garrebex.vlj_common.util.Logger;
import com.garrebex.vlj_common.util.Preferences;
import com.garrebex.vlj_g_b1.bean.ChapterBean;
import com.garrebex.vlj_g_b1.common.BaseActivity;
import com.garrebex.vlj_g_b1.database.ChapterDao;
import com.garrebex.vlj_g_b1biz.TopActivity;

import java.util.ArrayList;

import jp.co.nttls.vlj.g.b2.R;

public class GrammarMenuActivity extends BaseActivity implements View.OnClickListener ,MessageDialog.MessageListener{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Filled only when empty, so a saved selection survives later resumes. For example,
		// chapters with ids 3, 5 and 8 are stored as "3,5,8". A level with no chapters joins to
		// "", so the query runs again on the next resume.
		String chapters = Preferences.getString("SELECT_CHAPTER_ID", "");
		if(TextUtils.isEmpty(chapters)) {
			// Get all chapter ids
			ChapterDao chapterDao = new ChapterDao(getApplicationContext());
			// Uses the level_id of TopActivity's current level to pick the chapters.
			ArrayList<ChapterBean> chapterList = chapterDao.queryChaptersByLevel(TopActivity.getCurrentLevel(getApplicationContext()).level_id);
			ArrayList<String> chapterIds = new ArrayList<String>();
			for(ChapterBean chapterBean : chapterList) {
				chapterIds.add(String.valueOf(chapterBean.id));
			}
			// Close dao
			chapterDao.close();
			// Save chapter ids
			Preferences.putString("SELECT_CHAPTER_ID",
					TextUtils.join(",", chapterIds));
		}
		
		
		// getDimension returns pixels, which is why the sizes below are applied with
		// COMPLEX_UNIT_PX.
		float defaultFontSize = getResources().getDimension(R.dimen.menu_font_size);
		float fontSizeBig = getResources().getDimension(R.dimen.menu_font_size_big);

		TextView title = (TextView)findViewById(R.id.headerTxtTitle);
		title.setText(localize("200"));
		
		TextView btnText  = (TextView)findViewById(R.id.textView1);
		btnText.setText(localize("201"));

		btnText  = (TextView)findViewById(R.id.textView2);
		btnText.setText(localize("202"));

		btnText  = (TextView)findViewById(R.id.textView3);
		btnText.setText(localize("203"));

		btnText  = (TextView)findViewById(R.id.textView4);
		btnText.setText(localize("204"));
		
		ImageView lessonBtn = (ImageView)findViewById(R.id.lessonBtn);
		
		btnText  = (TextView)findViewById(R.id.textView5);
		
		// This one language code chooses both the lesson button image and the font sizes.
		String language = getPref("select_lang");
        // Japanese uses the _ja button image and hides textView5. Every other language shows
        // textView5 with label 5 over the generic image.
        if("ja".equals(language)) {
    		lessonBtn.setBackgroundResource(R.drawable.button_menu_5_ja);
    		btnText.setVisibility(View.GONE);
        } else {
    		lessonBtn.setBackgroundResource(R.drawable.button_menu_5);
    		btnText.setVisibility(View.VISIBLE);
    		btnText.setText(localize("5"));
        }
		Log.v("size", "defaultFontSize : " + defaultFontSize);
		Log.v("size", "fontSizeBig : " + fontSizeBig);
		
		// The literal comes first in each comparison, so a null language safely falls to the
		// default size. Only ja, zh-HanS and zh-HanT get the big size, applied to all five labels.
		if("ja".equals(language) ||
				"zh-HanS".equals(language) ||
				"zh-HanT".equals(language)) {

			TextView textView1 = (TextView)findViewById(R.id.textView1);
			textView1.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeBig);
			
			TextView textView2 = (TextView)findViewById(R.id.textView2);
			textView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeBig);
			
			TextView textView3 = (TextView)findViewById(R.id.textView3);
			textView3.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeBig);
			
			TextView textView4 = (TextView)findViewById(R.id.textView4);
			textView4.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeBig);
			
			TextView textView5 = (TextView)findViewById(R.id.textView5);
			textView5.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeBig);
		} else {
			TextView textView1 = (TextView)findViewById(R.id.textView1);
			textView1.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultFontSize);
			
			TextView textView2 = (TextView)findViewById(R.id.textView2);
			textView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultFontSize);
			
			TextView textView3 = (TextView)findViewById(R.id.textView3);
			textView3.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultFontSize);
			
			TextView textView4 = (TextView)findViewById(R.id.textView4);
			textView4.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultFontSize);
			
			TextView textView5 = (TextView)findViewById(R.id.textView5);
			textView5.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultFontSize);
		}
	}

	@Override
	public void onClick(View v) {
		selectChapter(v);

	}

	public void selectChapter(View v) {
		// The same stored id list seeds the dialog; an empty string here means no list has been
		// saved yet.
		Logger.debug("test : "+Preferences.getString("SELECT_CHAPTER_ID", ""));
		ChapterSelectDialog dialog = ChapterSelectDialog
				.newInstance(Preferences.getString("SELECT_CHAPTER_ID", ""),
						getPref("select_lang"));
		// The anonymous listener overrides nothing, so this activity adds no handling of the
		// dialog's result.
		dialog.setListener(new ChapterSelectDialog.ChapterListener() {
		});
		dialog.show(getSupportFragmentManager(), "SelectionFragment");
	}
	
	/**
	 * 文章
	 * @param v
	 */
	public void onBunsyo(View v) {
		Intent i = new Intent(getApplicationContext(), SelectQuestionActivity.class);
		// The category ids are 1 for onHinshi, 2 for onBunsyo, 3 for onHyougen and 4 for onEtoOto.
		// Each is put as a long, so a receiver reading an int extra would get its default instead.
		i.putExtra("category_id", 2L);
		startActivity(i);
	}
	
	/**
	 * 表現
	 * @param v
	 */
	public void onHyougen(View v) {
		Intent i = new Intent(getApplicationContext(), SelectQuestionActivity.class);
		i.putExtra("category_id", 3L);
		startActivity(i);
	}
	
	/**
	 * 品詞
	 * @param v
	 */
	public void onHinshi(View v) {
		Intent i = new Intent(getApplicationContext(), SelectQuestionActivity.class);
		i.putExtra("category_id", 1L);
		startActivity(i);
	}
	
	/**
	 * 絵を通じて入門
	 * 
	 * @param v
	 */
	public void onEtoOto(View v) {
		Intent i = new Intent(getApplicationContext(), SelectQuestionActivity.class);
		i.putExtra("category_id", 4L);
		startActivity(i);
	}
	
	/**
	 * レッスン
	 * @param v
	 */
	public void onLesson(View v) {
		// Unlike the other handlers, this one passes no extra.
		Intent i = new Intent(getApplicationContext(), GrammarSelectionActivity.class);
		startActivity(i);
	}
	
	/**
	 * The MessageListener callbacks are required by the interface and are left empty.
	 */
	@Override
	public void onOkClicked(int arg0) {
	}
	
	@Override
	public void onCancelClicked(int arg0) {
	}
}
