/*
 * Lists the training questions of one lesson, each with an icon for its memorization status, and
 * opens a pattern screen chosen by the question's type when a row is tapped. onCreate parses
 * lessonId and sets the header. onResume sets the tab button images for the current language and
 * rebuilds the static rows list from TrainingDatabase and TrainingDatabase2, which
 * TrainingRowAdapter reads on every call. Tapping a row's icon cycles its status in
 * TrainingDatabase2 and updates both the row and the image. BasePatternActivity.position is set
 * before each pattern screen starts.
 */
package com.garrebex.vlj_g_b1;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrebex.vlj_common.view.FrameButtonPlus;
import com.garrebex.vlj_g_b1.bean.Row;
import com.garrebex.vlj_g_b1.common.BaseActivity;
import com.garrebex.vlj_g_b1.database.GrammarMemorization;
import com.garrebex.vlj_g_b1.database.Lesson;
import com.garrebex.vlj_g_b1.database.LessonDao;
import com.garrebex.vlj.training.BasePatternActivity;
import com.garrebex.vlj.training.PatternJubakoActivity;
import com.garrebex.vlj.training.PatternNormalActivity;
import com.garrebex.vlj.training.PatternTenseActivity;
import com.garrebex.vlj.training.PatternUtiYosoActivity;
import com.garrebex.vlj_g_b1.training.database.TrainingDatabase2;
import com.garrebex.vlj_g_b1.training.database.Training;
import com.garrebex.vlj_g_b1.training.database.TrainingDatabase;
import com.garrebex.vlj_g_b1.localization.StringUtils;
import com.garrebex.vlj_g_b1.view.AdvertisementView;

import java.util.ArrayList;
import java.util.List;

import jp.co.nttls.vlj.g.b2.R;

public class TrainingList1Activity extends BaseActivity implements AdapterView.OnItemClickListener {
	ListView listView;
	private TrainingRowAdapter adapter;
	/**
	 * Rebuilt as a new list by each loadRows; the adapter reads this static field directly, so it
	 * sees the replacement.
	 */
	public static List<Row> rows;
	/**
	 * -1 means no valid lesson, and onCreate finishes the activity in that case.
	 */
	public static int lessonId = -1;
	public static String lessonName = "";
	protected static String lessonIdText;
	/**
	 * Checked by onActivityResult; this class only sets it to 0, in onCreate.
	 */
	public static int resultCode;

	private void loadRows() {
		TrainingDatabase db = null;
		TrainingDatabase2 db2 = null;
		try {
			db = new TrainingDatabase(getApplicationContext());
			db2 = new TrainingDatabase2(getApplicationContext());

			Training[] trainings = db.getTrainings(lessonId);
			listView = (ListView) findViewById(R.id.listView1);
			rows = new ArrayList<Row>();
			for (Training o : trainings) {
				String question = null;
				// For a language other than Japanese, the localized question text is shown
				// instead of the plain one.
				if (!isJapanese()) {
					question = o.getLocalizedQuestion();
				} else {
					question = o.getQuestion();
				}
				// A training without a memorization record counts as status 0; a stored status is
				// used as it is.
				GrammarMemorization gm = db2.findMemorization(o.getLessonId(), o.getTrainingId());
				int isLearned = 0;
				if (gm == null) {
					isLearned = 0;
				} else {
					isLearned = gm.getStatus();
				}
				Row row = new Row(question, o.getTrainingId(), o.getType(), isLearned);
				rows.add(row);
			}

			// The adapter is made once; later reloads only notify it, since getCount and getItem
			// read the static rows.
			if (adapter == null) {
				adapter = new TrainingRowAdapter(this);
				listView.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
			}
			listView.setOnItemClickListener(this);

		} finally {
			// Both databases are closed in finally, so they are released even if a query throws.
			if (db != null) {
				db.close();
			}
			if (db2 != null) {
				db2.close();
			}
		}

	}

	private void setupHeaderText() {
		LessonDao dao = null;
		try {
			dao = new LessonDao(getApplicationContext());

			Lesson lesson = dao.getLesson(lessonId);
			String lessonNoString = lesson.getLessonNo();
			// The static lessonName receives the lesson number, not the name.
			this.lessonName = lessonNoString;
			String title = "";
			// Without a lesson number the title is the bare name; otherwise number and name are
			// joined by a space, so number 5 and name X give 5 X.
			if (TextUtils.isEmpty(lessonNoString)) {
				title = lesson.getName();
			} else {
				title = lessonNoString + " " + lesson.getName();
			}
			setupHeaderWithTitle(title, true, true, false, 0);
		} finally {
			if (dao != null) {
				dao.close();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int result, Intent data) {
		super.onActivityResult(requestCode, result, data);
		// 10 is the request code onItemClick uses. The activity closes only if the static
		// resultCode is RESULT_OK at that point; the result argument is not read.
		if (requestCode == 10) {
			if (this.resultCode == Activity.RESULT_OK) {
				finish();
			}
		}
	}

	@Override
	public void onClickBack(View v) {
		onClickBackBtn(v);
	}

	@Override
	public void onClickBackBtn(View v) {
		// In promo mode the lesson selection screen is brought forward with CLEAR_TOP, which
		// removes activities above an existing instance of it, before this one finishes.
		if (TopActivity.isPromo) {
			Intent intent = new Intent(this, LessonSelectionActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		animateTransition(Direction.LEFT);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_training_list1);

		if (!TopActivity.isPromo) {
			findViewById(R.id.includeTab).setVisibility(View.GONE);
		}

		// The right tab stands for this screen, since onResume gives it the selected image, so it
		// is left without a listener and made unclickable.
		final FrameButtonPlus chBtnRight = (FrameButtonPlus) findViewById(R.id.falamelayoutChBtnRight);
		chBtnRight.setOnClickListener(null);
		chBtnRight.setClickable(false);

		try {
			// A value that does not parse as an integer becomes -1, and any negative id closes the
			// activity before the header is loaded.
			lessonId = Integer.parseInt(NO_SELECTION);

		} catch (NumberFormatException e) {
			lessonId = -1;
		}
		if (lessonId < 0) {
			finish();
			return;
		}

		setupHeaderText();
		setTalkDirection(Direction.LEFT);
		setLearningDirection(Direction.LEFT);

		final AdvertisementView adView = (AdvertisementView) findViewById(R.id.trainigAdView);
		// Outside promo mode the ad is hidden, but its click listener is still attached and opens
		// LinkActivity.
		if (!TopActivity.isPromo) {
			adView.setVisibility(View.GONE);
		}
		adView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), LinkActivity.class);
				startActivity(intent);
			}
		});
		this.resultCode = 0;

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = null;
		Row row = rows.get(position);
		// Types 1 to 4 each pick a pattern screen; any other type leaves intent null, and the tap
		// does nothing.
		switch (row.getType()) {
		case 1:
			intent = new Intent(getApplicationContext(), PatternNormalActivity.class);
			break;

		case 2:
			intent = new Intent(getApplicationContext(), PatternTenseActivity.class);
			break;

		case 3:
			intent = new Intent(getApplicationContext(), PatternJubakoActivity.class);
			break;

		case 4:
			intent = new Intent(getApplicationContext(), PatternUtiYosoActivity.class);
			break;
		}

		if (intent != null) {
			// The tapped position is put in the static BasePatternActivity.position before the
			// screen starts, and request code 10 ties the result to onActivityResult.
			BasePatternActivity.position = position;
			startActivityForResult(intent, 10);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key takes the same path as the on-screen back button and consumes the
		// event.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onClickBackBtn(null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		FrameButtonPlus chBtnLeft = (FrameButtonPlus) findViewById(R.id.flamelayoutchBtnLeft);
		FrameButtonPlus chBtnCentor = (FrameButtonPlus) findViewById(R.id.flamelayoutchBtnCentor);
		FrameButtonPlus chBtnRight = (FrameButtonPlus) findViewById(R.id.falamelayoutChBtnRight);

		TextView chBtnLefttext = (TextView) findViewById(R.id.chBtnLefttext);
		TextView chBtnCentorText = (TextView) findViewById(R.id.chBtnCentorText);
		TextView chBtnRightText = (TextView) findViewById(R.id.chBtnRightText);

		// Japanese uses the _j images and hides the text labels; any other language uses the _e
		// images and shows labels localized from keys 77 to 79.
		if (isJapanese()) {
			chBtnLeft.setBackgroundResource(R.drawable.btn_kaiwabun_normal_j);
			chBtnCentor.setBackgroundResource(R.drawable.btn_gakusyukoumoku_normal_j);
			chBtnRight.setBackgroundResource(R.drawable.btn_traning_selected_j);

			chBtnLefttext.setVisibility(View.GONE);
			chBtnCentorText.setVisibility(View.GONE);
			chBtnRightText.setVisibility(View.GONE);

		} else {
			chBtnLeft.setBackgroundResource(R.drawable.btn_kaiwabun_normal_e);
			chBtnCentor.setBackgroundResource(R.drawable.btn_gakusyukoumoku_normal_e);
			chBtnRight.setBackgroundResource(R.drawable.btn_traning_selected_e);

			chBtnLefttext.setVisibility(View.VISIBLE);
			chBtnCentorText.setVisibility(View.VISIBLE);
			chBtnRightText.setVisibility(View.VISIBLE);

			chBtnLefttext.setText(localize("77"));
			chBtnCentorText.setText(localize("78"));
			chBtnRightText.setText(localize("79"));

		}

		// The old list is emptied before loadRows builds a new one, so each resume shows the
		// statuses currently stored.
		if (rows != null) {
			rows.clear();
		}
		loadRows();
	}

	private class TrainingRowAdapter extends BaseAdapter {
		private Context context;
		/**
		 * One flag per row, sized from the row count when the adapter is built; getView marks each
		 * position it draws.
		 */
		private boolean[] checked;

		public TrainingRowAdapter(Context context) {
			this.context = context;
			this.checked = new boolean[getCount()];
		}

		@Override
		public int getCount() {
			return rows.size();
		}

		@Override
		public Object getItem(int position) {
			return rows.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final Row row = (Row) getItem(position);
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(R.layout.training_list1_row, null);
			}

			// The low bit of the position picks the stripe color, so position 3 gets the odd color
			// and position 4 the even one.
			if (1 == (position & 1)) {
				// odd
				convertView.setBackgroundResource(R.color.training_list_odd_item);
			} else {
				// even
				convertView.setBackgroundResource(R.color.training_list_even_item);
			}
			if (position == 0) {
				convertView.setBackgroundResource(R.color.training_list_even_item);
			}

			RowViewHolder holder = new RowViewHolder();
			holder.questionView = (TextView) convertView.findViewById(R.id.questionText);
			holder.questionView.setText(row.getQuestion());
			checked[position] = true;

			ImageView starView = (ImageView) convertView.findViewById(R.id.rowImgStar);
			// Status 1 shows the correct icon, 2 the incorrect icon, and any other value the
			// not-yet icon.
			int resource = row.getIsLearned() == 1 ? R.drawable.img_common_correct
					: row.getIsLearned() == 2 ? R.drawable.img_common_incorrect : R.drawable.img_common_yet;
			starView.setImageResource(resource);
			starView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String answer_histry = getPref("answer_histry");
					// Tapping does nothing while the answer_histry preference is empty or 0.
					if ((StringUtils.isEmpty(answer_histry)) || answer_histry.equals("0")) {
						return;
					}
					TrainingDatabase2 db2 = null;
					try {
						db2 = new TrainingDatabase2(getApplicationContext());
						int newValue = 0;
						GrammarMemorization gm = db2.findMemorization(lessonId, row.getTrainingId());
						// With no record, a new one is inserted with status 1. An existing record
						// goes through the cycle, where any status other than 1 or 2 becomes 1,
						// and is saved with both updateMemorization and updateHistory.
						if (gm == null) {
							db2.insertMemorization(lessonId, row.getTrainingId(), 1);
							newValue = 1;
						} else {
							// cycles correct -> incorrect -> not yet -> correct
							if (gm.getStatus() == 1) {
								newValue = 2;
							} else if (gm.getStatus() == 2) {
								newValue = 0;
							} else {
								newValue = 1;
							}
							gm.setStatus(newValue);
							db2.updateMemorization(gm);
							db2.updateHistory(gm);
						}
						// The tapped image is updated, and the row keeps the new status for when
						// its view is drawn again.
						rows.set(position, new Row(row.getQuestion(), row.getTrainingId(), row.getType(), newValue));
						ImageView img = (ImageView) v;
						if (newValue == 1) {
							img.setImageResource(R.drawable.img_common_correct);
						} else if (newValue == 2) {
							img.setImageResource(R.drawable.img_common_incorrect);
						} else {
							img.setImageResource(R.drawable.img_common_yet);
						}
					} finally {
						if (db2 != null) {
							db2.close();
						}
					}
				}
			});

			return convertView;
		}

	}

	private static class RowViewHolder {

		TextView questionView;
	}

}
