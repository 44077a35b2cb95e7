/*
 * Lists lesson groups and their lessons in a fully expanded ExpandableListView, with a star for
 * each lesson showing its memorization status. onResume clears the two data lists, and refreshList
 * reloads them from LessonDao and two training databases. The adapter is created once over those
 * same list objects, so later reloads only need notifyDataSetChanged. Tapping a lesson stores its
 * id in NO_SELECTION and an index in selectedLessonIndex. It then opens LessonSelectionActivity in
 * promo mode, or TrainingList1Activity otherwise. Leaving by the Back key or the header buttons
 * finishes with a left slide animation.
 */
package com.garrebex.vlj_g_b1;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import com.garrebex.vlj_common.util.Logger;
import com.garrebex.vlj_common.util.Preferences;
import com.garrebex.vlj_common.view.TextViewAutoResizeFont;
import com.garrebex.vlj_g_b1.common.BaseActivity;
import com.garrebex.vlj_g_b1.database.GrammarMemorization;
import com.garrebex.vlj_g_b1.database.Lesson;
import com.garrebex.vlj_g_b1.database.LessonDao;
import com.garrebex.vlj_g_b1.database.LessonGroup;
import com.garrebex.vlj_g_b1.training.database.TrainingDatabase;
import com.garrebex.vlj_g_b1.training.database.TrainingDatabase2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.nttls.vlj.g.b2.R;

public class GrammarSelectionActivity extends BaseActivity {

	/**
	 * One map per group, holding "title" and "learnedGroup". The adapter keeps this list object,
	 * so it is cleared and refilled in place, never reassigned.
	 */
	private List<Map<String, String>> groupData = new ArrayList<Map<String, String>>();
	/**
	 * Holds one list per group, in the same order as groupData. Each lesson map holds "learned",
	 * "lessonNo", "no" and "text".
	 */
	private List<List<Map<String, String>>> childData = new ArrayList<List<Map<String, String>>>() ;
	private ExpandableListView listView;
	private GrammarSelectionAdapter adapter;

	// どの章が選ばれたか？
	public static int selectedLessonIndex;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

    	setContentView(R.layout.activity_grammar_selection);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		this.listView = (ExpandableListView)findViewById(R.id.listView1);
		
	    // The indicator takes the rightmost 70 pixels; a 720-pixel screen gives bounds 650 to 720.
	    // setIndicatorBoundsRelative needs API 18, so older versions use setIndicatorBounds.
	    int width = this.getScreenWidth();
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
	        listView.setIndicatorBounds(width - 70, width);
	    } else {
	        listView.setIndicatorBoundsRelative(width - 70, width);
	    }
	}

	@Override
	protected void onResume() {
		super.onResume();

		TextViewAutoResizeFont tv = (TextViewAutoResizeFont)this.findViewById(R.id.headerTxtTitle);
        // The title is label 41 in promo mode. Otherwise, a class id containing "jlpt" shows the
        // stored class name, and any other id, including "", shows label 44.
        if (TopActivity.isPromo) {
    		setupHeader(0, true, true, false, 0);
        	tv.setText(localize("41"));
        }else{
    		setupHeader(0, true, true, false, 0);
        	String classId = Preferences.getString("SELECT_CLASS_CLASS_ID", "");
        	if (!classId.contains("jlpt")){
        		tv.setText(localize("44"));
        	}else{
        		tv.setText(Preferences.getString("SELECT_CLASS_CLASS_NAME", ""));
        	}
        }
        
        // loadLessons only appends, so without this clearing every resume would add the rows
        // again.
        if (this.groupData !=null)this.groupData.clear();
        if (this.childData !=null)this.childData.clear();
		refreshList();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * リストの更新
	 */
	private void refreshList() {
		loadLessons();

		// Created on the first resume only, and all groups are expanded then. Later resumes just
		// notify the adapter, because it already refers to the refilled lists.
		if(adapter == null){
			adapter = new GrammarSelectionAdapter(
					getApplicationContext(),
					groupData,
					R.layout.row_ex_parrent,
					new String[] { "learnedGroup", "title" },
					new int[] { R.id.rowTxt },
					childData,
					R.layout.row_ex_child,
					new String[] { "learned", "lessonNo", "text" },
					new int[] { R.id.rowTxtStar, R.id.rowTxtId , R.id.rowTxt }
			);
			listView.setAdapter(adapter);

			// すべてのグループを展開しておく
			expandAllGroups(listView);
		}else{
			adapter.notifyDataSetChanged();
		}

		// 子要素をタップしたときのイベントに応答するリスナを登録
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				@SuppressWarnings("unchecked")
				Map<String,String> child = (Map<String, String>) GrammarSelectionActivity.this.childData.get(groupPosition).get(childPosition);
				// The "no" value is the lesson id as a string, taken from the same childData entry
				// as the tapped row.
				NO_SELECTION = child.get("no");
				// childPosition % 3 repeats 0, 1, 2 within a group; for example, the fifth lesson
				// (position 4) gives 1.
				selectedLessonIndex = childPosition % 3;

				Intent intent;
				if (TopActivity.isPromo){
					intent = new Intent(GrammarSelectionActivity.this, LessonSelectionActivity.class);
				}
				else{
					intent = new Intent(GrammarSelectionActivity.this, TrainingList1Activity.class);
				}
				startActivity(intent);
				// Returning false reports the click as not consumed.
				return false;
			}
		});
	}

	/**
	 *  レッスンの定義読み込み
	 */
	private void loadLessons() {
		int n = 0;
		LessonDao lessonDao = null;
		TrainingDatabase2 trainingDatabase2 = null;
		TrainingDatabase trainingDatabase = null;
		try {
			lessonDao = new LessonDao(getApplicationContext());
			trainingDatabase2 = new TrainingDatabase2(getApplicationContext());
			trainingDatabase = new TrainingDatabase(getApplicationContext());

			final String levelId;
			// Promo mode queries with an empty level id. Otherwise a current level is required,
			// and without one the screen finishes; the finally block still closes whatever was
			// opened.
			if(TopActivity.isPromo) {
				levelId = "";
			} else {
				if(com.garrebex.vlj_g_b1biz.TopActivity.getCurrentLevel(getApplicationContext()) == null) {
					finish();
					return;
				}
				levelId = com.garrebex.vlj_g_b1biz.TopActivity.getCurrentLevel(getApplicationContext()).level_id;
			}

			final LessonGroup[] lessonGroupAry = lessonDao.getLessonGroups(levelId);
			n = lessonGroupAry.length;

			// 各章ごとに詳細情報を取得する
			if (n > 0) {
				for (int i = 0; i < n; i++) {
					final ArrayList<Map<String,String>> lessonRows = new ArrayList<Map<String, String>>();

					for (final Lesson lesson : lessonGroupAry[i].getLessons()) {
						final Map<String, String> lessonRow = new HashMap<String, String>();

						final GrammarMemorization memorization = trainingDatabase2.getMemorization(lesson.getId());
						// A lesson with no memorization record counts as 0. Status 1 becomes 1
						// (full star) when all its questions are learned, for example 10 of 10,
						// and 2 (half star) otherwise, for example 4 of 10. Any other status is
						// used as it is.
						final int memoState = memorization == null ? 0 : memorization.getStatus();
						int learned = 0;
						if (1 == memoState) {
							final int learnedNm = trainingDatabase.getLearnedCount(lesson.getId());
							final int totalNm = trainingDatabase2.getQuestionCount(lesson.getId());
							final boolean isPerfected = learnedNm == totalNm;
							learned = isPerfected ? 1 : 2;
						} else {
							learned = memoState;
						}

						lessonRow.put("learned", String.valueOf(learned));
						lessonRow.put("lessonNo", lesson.getLessonNo());
						// "no" is not in the adapter's child keys, so it is never shown; only the
						// click listener reads it.
						lessonRow.put("no", String.valueOf(lesson.getId()));
						// A language other than Japanese selects the English names.
						if(!isJapanese()){
							lessonRow.put("text", lesson.getNameE());
						}else {
							lessonRow.put("text", lesson.getName());
						}
						lessonRows.add(lessonRow);
					}
					final Map<String,String> groupRow = new HashMap<String,String>();
					// Both keys get the same name. With a single target view, only the first key,
					// "learnedGroup", is bound to rowTxt.
					if(!isJapanese()){
						groupRow.put("title", lessonGroupAry[i].getLessonGroupNameE());
						groupRow.put("learnedGroup", lessonGroupAry[i].getLessonGroupNameE());
					}else {
						groupRow.put("title", lessonGroupAry[i].getLessonGroupName());
						groupRow.put("learnedGroup", lessonGroupAry[i].getLessonGroupName());
					}
					groupData.add(groupRow);
					childData.add(lessonRows);
				}
			} else {
				// When no groups exist, the screen finishes with nothing added to the lists.
				Logger.warn("lessons not found.");
				finish();
				return;
			}
		} finally {
			if (lessonDao != null) lessonDao.close();
			if (trainingDatabase != null) trainingDatabase.close();
			if (trainingDatabase2 != null) trainingDatabase2.close();
		}
	}

	@Override
	public void onClickBack(View view){
		this.finish();
		overridePendingTransition(R.anim.activity_left_enter, R.anim.activity_left_exit);
	}

	@Override
	public void onClickBackBtn(View v){
		this.finish();
		overridePendingTransition(R.anim.activity_left_enter, R.anim.activity_left_exit);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		//キーイベント取得時の処理を記述．このメソッドがtrueを返すと，他では処理されずここで処理が終わる
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			//キーボタンが押された時の処理を記述
			switch(event.getKeyCode()){
			// バックボタン
			case KeyEvent.KEYCODE_BACK:
				finish();
				overridePendingTransition(R.anim.activity_left_enter, R.anim.activity_left_exit);
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * すべての章を展開する
	 * @param expListView
	 */
	private void expandAllGroups(ExpandableListView expListView){
		// Expands every group the adapter currently reports.
		ExpandableListAdapter adapter = expListView.getExpandableListAdapter();
		int groupCount = adapter.getGroupCount();

		for (int i=0; i<groupCount; i++)
		{
			expListView.expandGroup(i);
		}
	}

	private class GrammarSelectionAdapter extends SimpleExpandableListAdapter {
		protected LayoutInflater inflater;
		public GrammarSelectionAdapter(Context context,
				List<? extends Map<String, ?>> groupData, int groupLayout,
				String[] groupFrom, int[] groupTo,
				List<? extends List<? extends Map<String, ?>>> childData,
				int childLayout, String[] childFrom, int[] childTo) {
			super(context, groupData, groupLayout, groupFrom, groupTo, childData,
					childLayout, childFrom, childTo);

	        this.inflater = (LayoutInflater)context
	                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			View v;
			if(null == (v =  super.getChildView(groupPosition,
					childPosition, isLastChild, convertView, parent))) {
				v = this.inflater.inflate(R.layout.row_ex_child, null);
			}

			ImageView star = (ImageView)v.findViewById(R.id.rowImgStar);

			// Stays -1 when "learned" is missing or not numeric; Integer.parseInt also throws
			// NumberFormatException for null. -1 then selects the empty star.
			int learned = -1;
			try {
				@SuppressWarnings("unchecked")
				Map<String, String> child = (Map<String, String>) GrammarSelectionActivity.this.childData.get(groupPosition).get(childPosition);
				learned = Integer.parseInt(child.get("learned"));
			} catch(NumberFormatException e){
			}

			@SuppressWarnings("unchecked")
			Map<String, String> child = (Map<String, String>) GrammarSelectionActivity.this.childData.get(groupPosition).get(childPosition);
			String lessonNo = child.get("lessonNo");
			TextView txtId = (TextView)v.findViewById(R.id.rowTxtId);
			// Rows with an empty or missing lessonNo hide the id view, so they take up no space
			// for it.
			if(TextUtils.isEmpty(lessonNo))
				txtId.setVisibility(View.GONE);
			else
				txtId.setVisibility(View.VISIBLE);

			// 暗記ステータス
			int resId =
					learned==1?
							R.drawable.img_memolearn_full:
							learned==2?
									R.drawable.img_memolearn_half:
										R.drawable.img_memolearn_none;
			// 1 maps to the full star, 2 to the half star, and any other value to the empty star.
			star.setImageResource(resId);
			return v;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			// The superclass binds the group text; inflating is only a fallback for a null view.
			View v = super.getGroupView(groupPosition, isExpanded, convertView, parent);
			if(null == v) {
				v = this.inflater.inflate(R.layout.row_ex_parrent, null);
			}
			return v;
		}
	}

    /**
     * 画面幅を取得します。
     *
     * @return 画面幅（ピクセル）
     */
    @SuppressWarnings("deprecation")
    private int getScreenWidth() {
        // Returns the display width in pixels, used to place the list's group indicator.
        final Display disp = this.getWindowManager().getDefaultDisplay();
        return disp.getWidth();
    }

}
