/*
 * Runs a drag-and-drop matching exercise in which the cards of one page sit in a 4-by-3 grid of
 * slots and the learner drags choice WebViews onto those slots. onCreate loads the trainings from
 * TrainingDatabase, groups them by page in groupByRow, tags every slot with its grid coordinates
 * and then calls showLesson for the first group. showLesson draws the cards, pre-fills type 3
 * trainings into their slots and turns the remaining trainings into draggable choices. Each drop
 * is recorded only as a jubako id tag on the slot view through AnswerDropListener, and judgeAnswer
 * reads those tags back and asks AnswerChecker for the result. getCardImageViews must run, through
 * showCards, before any drag callback, because it fills the cardImagesNormal and cardImagesOver
 * arrays that those callbacks index.
 */
package com.garrebex.vlj.training;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrebex.vlj_common.util.Logger;
import com.garrebex.vlj_common.view.ImageButtonPlus;
import com.garrebex.vlj_g_b1.QuestionSelectionListActivity;
import com.garrebex.vlj_g_b1.TopActivity;
import com.garrebex.vlj_g_b1.TrainingList1Activity;
import com.garrebex.vlj_g_b1.training.database.TrainingDatabase;
import com.garrebex.vlj_g_b1.training.database.TrainingJubako;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.nttls.vlj.g.b2.R;

/**
 * 重箱読み
 */
public class PatternJubakoActivity extends BasePatternActivity {
	/** 画像ViewのIDごとのカード画像のキャッシュ */
	private Map<Integer, Bitmap> bitmapCache = new HashMap<Integer, Bitmap>();

	/** トレーニングの読み込み音声ファイル名 */
	private String voiceFileName;
	/** トレーニングと配置 **/
	private TrainingJubako[][] lessonTrainings;

	/**
	 * Built in onCreate from all trainings of the exercise. judgeAnswer asks it, per page, how
	 * many slots must be filled and whether a map from slot coordinates to jubako id is correct.
	 * onDestroy sets it to null.
	 */
	private AnswerChecker answerChecker;
	/**
	 * Holds at most one player at a time. playVoice releases the previous player before it creates
	 * a new one, and onDestroy releases the player and sets the field to null.
	 */
	private MediaPlayer voicePlayer;

	/** 表示中のレッスンのインデックス */
	private int currentLessonIndex;

	/** 選択肢のレイアウトパラメータ */
	private Map<View, ViewGroup.LayoutParams> choiceLayoutParams = new HashMap<View, ViewGroup.LayoutParams>();
	/**
	 * Multiplier applied to the character count of ruby text when widths are computed. With 0.75,
	 * eight ruby characters count as six characters.
	 */
	private static float rubyWidthScale = 0.75f;

	/**
	 * Set by groupByRow when any training has row 10. showCards then hides the first card and slot
	 * of the third grid row. Nothing in this class sets it back to false.
	 */
	private boolean hasFixedSlot = false;

	/** ノーマル用画像のリスト(左→右、上→下） */
	private ImageView[] cardImagesNormal;
	/** オーバー用画像リスト(左→右、上→下） */
	private ImageView[] cardImagesOver;
	/**
	 * Display density used for the choice widths. onCreate and loadCardImage overwrite the default
	 * with the real value from the display metrics.
	 */
	private float density = 2.0f;

	/**
	 * Returns the layout resource for BasePatternActivity. The grid, choice and WebView ids looked
	 * up throughout this class are expected in this layout.
	 */
	@Override
	protected int getLayoutId() {
		return R.layout.activity_pattern_jubako;
	}

	/**
	 * Reports a cancel and then finishes. categoryId is read from the intent in onCreate, with -1
	 * as the default, and it decides which list screen's static result field receives
	 * RESULT_CANCELED: TrainingList1Activity when no category was passed,
	 * QuestionSelectionListActivity otherwise.
	 */
	@Override
	public void onClickBack(View v) {
		setResult(RESULT_CANCELED);
		if (categoryId == -1) {
			setResult(RESULT_CANCELED);
			TrainingList1Activity.resultCode = RESULT_CANCELED;
		} else {
			setResult(RESULT_CANCELED);
			QuestionSelectionListActivity.lastResultCode = RESULT_CANCELED;
		}
		finish();
	}

	/**
	 * Judges only while isJudged() is false, so repeated taps after a judgement do nothing.
	 */
	@Override
	public void onClickJudge(View v) {
		if (!isJudged()) {
			judgeAnswer();
		}
	}

	/**
	 * Clears every placed answer and restores the pre-filled slots. If a judgement was already
	 * made, the dialog with id 10000 is also dismissed.
	 */
	@Override
	public void onClickUndo(View v) {
		resetAnswers();
		if (isJudged()) {
			dismissDialog(10000);
		}
	}

	/**
	 * Reads everything the exercise needs before any view callback can fire. The database is
	 * closed on each exit path: just before the early return when no trainings exist, in the catch
	 * before the rethrow, and at the end of the normal path.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// density has to be read before showLesson, because layoutChoices uses it to compute
		// widths.
		density = getResources().getDisplayMetrics().density;
		categoryId = getIntent().getLongExtra("category_id", -1);
		// データベースからトレーニングを取得する
		TrainingDatabase db = null;
		try {
			Logger.info("getTrainingId() : " + getTrainingId());
			db = new TrainingDatabase(getApplicationContext());
			TrainingJubako[] trainings = db.getJubakoTrainings(getTrainingId());
			// A null or empty result ends the screen at once. The return also keeps the db.close()
			// at the end of the method from running a second time.
			if (trainings == null || trainings.length <= 0) {
				Logger.warn("training not found.");
				finish();
				db.close();
				return;
			}
			// In promo mode no voice file name is read, so voiceFileName stays null and the play
			// controls are hidden further down.
			if (!TopActivity.isPromo)
				voiceFileName = db.getVoiceFileName(getTrainingId());
			// 回答のチェック
			answerChecker = new AnswerChecker(trainings);

			// 回答テキストの縦横グルーピング
			currentLessonIndex = 0;

			// groupByRow also rewrites row 10 to 2 and sets hasFixedSlot, so it must run before
			// showLesson draws the grid.
			lessonTrainings = groupByRow(trainings);

			Logger.info("lessonTrainings = " + Arrays.deepToString(lessonTrainings));

			// 回答先を設定する
			View[][] answerTexts = getAnswerLayouts();
			// The outer index walks the rows of getAnswerLayouts(), which line up with training X
			// because showCards indexes [getRow() - 1][getColumn() - 1]. So the answer_x tag gets the
			// outer index + 1 and answer_y the inner index + 1; layout 3_2, for example, gets x 3
			// and y 2. judgeAnswer builds its keys from these tags.
			for (int y = 0; y < answerTexts.length; y++) {
				for (int x = 0; x < answerTexts[y].length; x++) {
					View answerText = answerTexts[y][x];
					answerText.setTag(R.id.tag_training_jubako_answer_x, y + 1);
					answerText.setTag(R.id.tag_training_jubako_answer_y, x + 1);
				}
			}

			// 回答テキストの初期化

			List<View> answers = new ArrayList<View>();
			// Flattens the 4-by-3 grid into one list, so each choice receives all 12 slots as drop
			// targets.
			for (View[] answerText : answerTexts) {
				answers.addAll(Arrays.asList(answerText));
			}
			ChoiceTextView[] choiceTexts = getChoiceTextViews();
			// Each choice gets its own AnswerDropListener, so the hover highlight state is kept
			// separately for every choice.
			for (ChoiceTextView choice : choiceTexts) {
				choice.setAllAnswerView(answers
						.toArray(new View[answers.size()]));
				// 回答先のテキストにドラッグアンドドロップが行われた時の動作を設定
				choice.setOnChoiceDropListener(new AnswerDropListener(this));
				// 回答テキストのレイアウトを記憶
				choiceLayoutParams.put(choice, choice.getLayoutParams());
			}

			// If showLesson throws IOException, the screen is finished. The header title comes
			// from the first training of the whole exercise.
			try {
				// トレーニングコンテンツを表示
				showLesson(currentLessonIndex);
				setupHeaderWithTitle(trainings[0].getTitle(), true, true, false, RESULT_CANCELED);
			} catch (IOException e) {
				Logger.fatal("failed set traning contents");
				// 起動失敗時は終了
				finish();
			}

			// Touching the background hides the result views while the incorrect-answer frame is
			// visible. Returning false leaves the event to the other handlers.
			findViewById(R.id.touchLayout).setOnTouchListener(
					new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							View ngFrame = findViewById(R.id.resultNGFrameLayout);
							if (ngFrame.getVisibility() == View.VISIBLE) {
								hideResultViews();
							}
							return false;
						}
					});
			// The answer background image gets the same behavior as the touch layout above.
			findViewById(R.id.image_training_answer_background)
					.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							View ngFrame = findViewById(R.id.resultNGFrameLayout);
							if (ngFrame.getVisibility() == View.VISIBLE) {
								hideResultViews();
							}
							return false;
						}
					});

			// The explanation, voice file name and lesson id passed to the base class come from
			// the first training only.
			super.setup(trainings[0].getExplanation(), trainings[0].getVoiceFileName(), trainings[0].getLessonId());

			final LinearLayout layout = (LinearLayout) findViewById(R.id.playLinearLayout);
			final LinearLayout repLayout = (LinearLayout) findViewById(R.id.replayLinearLayout);
			// Voice controls appear only outside promo mode and only when a voice file name was
			// found. The replay button stays invisible until ReplayCompletionListener shows it
			// after the first playback ends.
			if (!TopActivity.isPromo) {
				if (!TextUtils.isEmpty(voiceFileName)) {
					layout.setVisibility(View.VISIBLE);
					repLayout.setVisibility(View.VISIBLE);
					final ImageButtonPlus replayButton = (ImageButtonPlus) findViewById(R.id.replayImageView);
					replayButton.setVisibility(View.INVISIBLE);
					replayButton
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Disabled while the voice plays, so a second tap cannot restart
							// playback. ReplayCompletionListener enables it again.
							replayButton.setEnabled(false);
							playVoice(voiceFileName);
						}
					});
					ImageButtonPlus playButton = (ImageButtonPlus) findViewById(R.id.playImageView);
					playButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Hides the play row as soon as playback starts, and replay takes over
							// after that.
							layout.setVisibility(View.GONE);
							playVoice(voiceFileName);
						}
					});
				} else {
					layout.setVisibility(View.GONE);
					repLayout.setVisibility(View.GONE);
				}
			} else {
				repLayout.setVisibility(View.GONE);
				layout.setVisibility(View.GONE);
			}
		} catch (Throwable t) {
			// Closes the database on any failure and then rethrows the same throwable unchanged.
			if (db != null) {
				db.close();
			}
			throw t;
		}
		db.close();
	}

	/**
	 * 指定したレッスンのカード、固定表示、選択肢を表示する
	 * 
	 * @param index
	 *            レッスンのインデックス
	 */
	private void showLesson(int index) throws IOException {
		// The order matters. showCards fills cardImagesNormal, cardImagesOver and bitmapCache,
		// which the drag callbacks read. showChoices pre-fills the type 3 slots. resetAnswers
		// clears user answers and pre-fills again. layoutChoices then turns the remaining
		// trainings into draggable choices.
		TrainingJubako[] trainings = lessonTrainings[index];
		showCards(trainings);
		showChoices(trainings);
		resetAnswers();
		layoutChoices(trainings);
	}

	/**
	 * 
	 * 回答のリセット
	 */
	private void resetAnswers() {
		// Clears the jubako id of every slot first and then calls showChoices, which writes back
		// the ids of the type 3 trainings. Pre-filled slots therefore survive a reset while
		// dragged answers do not.
		ChoiceTextView[] choiceTexts = getChoiceTextViews();
		for (ChoiceTextView choice : choiceTexts) {
			choice.reset();
		}
		// 回答をリセット
		for (View[] answerTexts : getAnswerLayouts()) {
			for (View answerText : answerTexts) {
				answerText.setTag(R.id.tag_training_jubako_answer_jubako_id,
						null);
			}
		}
		// 選択肢を再配置
		showChoices(currentLessonTrainings());
		resetResultViews();
	}

	/**
	 * 現在表示中のレッスンのトレーニング
	 */
	private TrainingJubako[] currentLessonTrainings() {
		// Indexed by currentLessonIndex, which onCreate sets to 0 before showLesson runs.
		return lessonTrainings[currentLessonIndex];
	}

	/**
	 * 
	 * 結果の判定を行う
	 */
	private void judgeAnswer() {
		// allCorrect stays false unless the number of filled slots equals countAnswerable for the
		// page. The map key is the [x, y] pair from the slot tags set in onCreate, and the value
		// is the jubako id on that slot. Slots pre-filled by showChoices carry an id too, so they
		// are counted. Example: if countAnswerable returns 4 and only 3 slots hold an id, the
		// answer is judged incorrect without calling isAnswerCorrect.
		boolean allCorrect = false;
		Map<List<Integer>, Integer> answers = new HashMap<List<Integer>, Integer>();
		for (View[] answerTexts : getAnswerLayouts()) {
			for (View answerText : answerTexts) {
				Object idTag = answerText
						.getTag(R.id.tag_training_jubako_answer_jubako_id);
				// 未回答の場合はnullが入っている
				if (idTag != null) {
					answers.put(
							Arrays.asList(
									(Integer) answerText
									.getTag(R.id.tag_training_jubako_answer_x),
									(Integer) answerText
									.getTag(R.id.tag_training_jubako_answer_y)),
									(Integer) idTag);
				}
			}
		}
		if (answerChecker.countAnswerable(currentLessonTrainings()[0].getPage()) == answers
				.size()) {

			allCorrect = answerChecker.isAnswerCorrect(
					currentLessonTrainings()[0].getPage(), answers);

		}
		// Sends a local broadcast with action move_control and isMove set to false before the
		// result is shown.
		Intent intent = new Intent("move_control");
		intent.putExtra("isMove", false);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		if (allCorrect) {
			showCorrectResult();
		} else {
			showIncorrectResult();
		}
		// History is saved for both outcomes, and an incomplete answer is recorded as incorrect.
		saveAnswerHistory(allCorrect);
	}
	/**
	 * Maps a card ImageView id to the overlay ImageView at the same grid position, using the
	 * row-major order of cardImagesOver: index = (row - 1) * 3 + column - 1, so 3_2 gives 7.
	 * Returns null for any other id. cardImagesOver must already be filled by getCardImageViews.
	 */
	private ImageView findOverImageView(View view) {
		ImageView overView = null;

		switch (view.getId()) {
		case R.id.image_training_jubako_answer_1_1: {
			overView = cardImagesOver[0];
			break;
		}
		case R.id.image_training_jubako_answer_1_2: {
			overView = cardImagesOver[1];
			break;
		}
		case R.id.image_training_jubako_answer_1_3: {
			overView = cardImagesOver[2];
			break;
		}
		case R.id.image_training_jubako_answer_2_1: {
			overView = cardImagesOver[3];
			break;
		}
		case R.id.image_training_jubako_answer_2_2: {
			overView = cardImagesOver[4];
			break;
		}
		case R.id.image_training_jubako_answer_2_3: {
			overView = cardImagesOver[5];
			break;
		}
		case R.id.image_training_jubako_answer_3_1: {
			overView = cardImagesOver[6];
			break;
		}
		case R.id.image_training_jubako_answer_3_2: {
			overView = cardImagesOver[7];
			break;
		}
		case R.id.image_training_jubako_answer_3_3: {
			overView = cardImagesOver[8];
			break;
		}
		case R.id.image_training_jubako_answer_4_1: {
			overView = cardImagesOver[9];
			break;
		}
		case R.id.image_training_jubako_answer_4_2: {
			overView = cardImagesOver[10];
			break;
		}
		case R.id.image_training_jubako_answer_4_3: {
			overView = cardImagesOver[11];
			break;
		}
		default:
			break;
		}
		return overView;
	}

	/**
	 * Receives the drag callbacks of one choice. It tracks which slot is currently highlighted and
	 * reaches the activity through a weak reference. The answer callbacks return early once that
	 * reference is cleared.
	 */
	private final class AnswerDropListener implements
	ChoiceTextView.OnChoiceDropListener {
		/** ドロップ先のテキストビュー */
		private View highlightedView = null;
		private WeakReference<PatternJubakoActivity> activityRef;

		public AnswerDropListener(PatternJubakoActivity activity) {
			activityRef = new WeakReference<PatternJubakoActivity>(activity);
		}

		/**
		 * Works like findOverImageView but is keyed by the slot layout id instead of the card
		 * image id. Returns the {normal, over} pair at that grid position, or null when the view
		 * is not one of the 12 slots.
		 */
		private ImageView[] findOverImageViews(View view) {
			ImageView normalView = null;
			ImageView overView = null;
			switch (view.getId()) {
			case R.id.layout_training_jubako_answer_1_1: {
				normalView = cardImagesNormal[0];
				overView = cardImagesOver[0];
				break;
			}
			case R.id.layout_training_jubako_answer_1_2: {
				normalView = cardImagesNormal[1];
				overView = cardImagesOver[1];
				break;
			}
			case R.id.layout_training_jubako_answer_1_3: {
				normalView = cardImagesNormal[2];
				overView = cardImagesOver[2];
				break;
			}
			case R.id.layout_training_jubako_answer_2_1: {
				normalView = cardImagesNormal[3];
				overView = cardImagesOver[3];
				break;
			}
			case R.id.layout_training_jubako_answer_2_2: {
				normalView = cardImagesNormal[4];
				overView = cardImagesOver[4];
				break;
			}
			case R.id.layout_training_jubako_answer_2_3: {
				normalView = cardImagesNormal[5];
				overView = cardImagesOver[5];
				break;
			}
			case R.id.layout_training_jubako_answer_3_1: {
				normalView = cardImagesNormal[6];
				overView = cardImagesOver[6];
				break;
			}
			case R.id.layout_training_jubako_answer_3_2: {
				normalView = cardImagesNormal[7];
				overView = cardImagesOver[7];
				break;
			}
			case R.id.layout_training_jubako_answer_3_3: {
				normalView = cardImagesNormal[8];
				overView = cardImagesOver[8];
				break;
			}
			case R.id.layout_training_jubako_answer_4_1: {
				normalView = cardImagesNormal[9];
				overView = cardImagesOver[9];
				break;
			}
			case R.id.layout_training_jubako_answer_4_2: {
				normalView = cardImagesNormal[10];
				overView = cardImagesOver[10];
				break;
			}
			case R.id.layout_training_jubako_answer_4_3: {
				normalView = cardImagesNormal[11];
				overView = cardImagesOver[11];
				break;
			}
			default:
				break;
			}
			return overView == null ? null : new ImageView[] { normalView,
					overView };
		}

		@Override
		public void onDragOutside() {
			// Puts back the normal bitmap cached under the normal view's id, undoing the swap made
			// in onChoiceOver. highlightedView is cleared only when the view is a known slot.
			if (highlightedView != null) {
				ImageView[] imageViews = findOverImageViews(highlightedView);
				if (imageViews != null) {
					imageViews[0].setImageBitmap(bitmapCache.get(imageViews[0]
							.getId()));
					highlightedView = null;
				}
			}
		}

		@Override
		public void onChoiceReturned(ChoiceTextView choiceText) {
			// Handles a choice dragged back out of the grid: its id is removed from every slot and
			// any highlight is dropped.
			PatternJubakoActivity activity = activityRef.get();
			if (activity == null)
				return;
			activity.removeAnswerFromViews(choiceText);
			onDragOutside();
		}

		@Override
		public void onChoiceAnswered(ChoiceTextView choiceText, View dropView) {
			PatternJubakoActivity activity = activityRef.get();
			if (activity == null)
				return;
			// Removing the id first keeps each choice id on at most one slot. placeAnswer then
			// writes the id to the drop view, replacing any id already there.
			activity.removeAnswerFromViews(choiceText);
			activity.placeAnswer(choiceText, dropView);
			onDragOutside();
		}

		/**
		 * When the pointer moves to a slot with a different view id, the previous slot gets its
		 * normal bitmap back before the new slot is highlighted.
		 */
		@Override
		public void onChoiceOver(ChoiceTextView choiceText, View overView) {
			// 古い方をリセット
			if (highlightedView != null
					&& highlightedView.getId() != overView.getId()) {
				ImageView[] imageView = findOverImageViews(highlightedView);
				if (imageView != null) {
					imageView[0].setImageBitmap(bitmapCache.get(imageView[0]
							.getId()));
					highlightedView = null;
				}
			}
			// 新しい方をハイライト
			ImageView[] imageView = findOverImageViews(overView);
			if (imageView != null) {
				imageView[0]
						.setImageBitmap(bitmapCache.get(imageView[1].getId()));
				highlightedView = overView;
			}
		}
	}

	/**
	 * 回答をドラッグアンドドロップした位置から削除
	 * 
	 * @param choiceText
	 */
	private void removeAnswerFromViews(ChoiceTextView choiceText) {
		// ドラッグアンドドロップした位置から削除
		View[][] answerTexts = getAnswerLayouts();
		// Scans all 12 slots and clears each one whose id tag equals the choice id, so every slot
		// holding that id is emptied.
		for (View[] answerTextList : answerTexts) {
			for (View answerText : answerTextList) {
				Object idTag = answerText
						.getTag(R.id.tag_training_jubako_answer_jubako_id);
				if (idTag != null && idTag.equals(choiceText.getChoiceId())) {
					answerText.setTag(
							R.id.tag_training_jubako_answer_jubako_id, null);
				}
			}
		}
	}

	/**
	 * 回答をドラッグアンドドロップした位置に保存
	 * 
	 * @param choiceText
	 */
	private void placeAnswer(ChoiceTextView choiceText, View dropView) {
		// The answer is stored only as a view tag. judgeAnswer and removeAnswerFromViews read it
		// back from there.
		dropView.setTag(R.id.tag_training_jubako_answer_jubako_id,
				choiceText.getChoiceId());
	}

	private void playVoice(String fileName) {
		FileInputStream fin = null;
		// The old player is released before a new one replaces it, so only one player exists at a
		// time.
		if (voicePlayer != null) {
			voicePlayer.release();
		}
		voicePlayer = new MediaPlayer();
		voicePlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		voicePlayer.setOnPreparedListener(new PlayerPreparedListener());
		voicePlayer.setOnCompletionListener(new ReplayCompletionListener());
		// The player is created and assigned, after the previous one is released, even when
		// fileName is null; it is then left unprepared.
		if (fileName == null) {
			Logger.warn("voice filename is null.");
			return;
		}
		try {
			// Voice files are read from the app's internal files directory under sounds/.
			// prepare() runs synchronously here and start() follows it directly. Any load failure
			// is only logged, and the stream is closed in finally.
			fin = new FileInputStream(new File(getFilesDir(), "sounds/" + fileName).getAbsolutePath());
			voicePlayer.setDataSource(fin.getFD());
			voicePlayer.prepare();
			voicePlayer.start();
			Logger.info("voice filename = " + fileName);
		} catch (IllegalArgumentException e) {
			Logger.error("failed load voice file. file = " + fileName, e);
		} catch (IllegalStateException e) {
			Logger.error("failed load voice file. file = " + fileName, e);
		} catch (IOException e) {
			Logger.error("failed load voice file. file = " + fileName, e);
		} finally {
			if (fin != null) {
				try {
					fin.close();
				} catch (IOException e) {
					Logger.error("failed load voice file. file = " + fileName, e);
				}
			}
		}
	}

	/**
	 * When playback ends, the play row is hidden, the play button is enabled again, and the replay
	 * button is shown and enabled. This keeps replay unavailable until the first playback has
	 * finished.
	 */
	private final class ReplayCompletionListener implements MediaPlayer.OnCompletionListener {
		@Override
		public void onCompletion(MediaPlayer mp) {
			final LinearLayout layout = (LinearLayout) findViewById(R.id.playLinearLayout);
			layout.setVisibility(View.GONE);
			ImageButtonPlus playBtn = (ImageButtonPlus) findViewById(R.id.playImageView);
			playBtn.setEnabled(true);
			final ImageButtonPlus replayBtn = (ImageButtonPlus) findViewById(R.id.replayImageView);
			replayBtn.setVisibility(View.VISIBLE);
			replayBtn.setEnabled(true);
		}

	}

	/**
	 * 
	 * レッスン番号ごとにトレーニングをグループ化する
	 */
	private TrainingJubako[][] groupByRow(TrainingJubako[] trainings) {

		// Splits the trainings into runs of consecutive equal getPage() values and keeps the input
		// order. Example: pages 1, 1, 2, 2, 2 give [[t0, t1], [t2, t3, t4]]. Pages 1, 2, 1 give
		// three groups, because only a change from the previous page starts a new group. The last
		// run is added after the loop, so an empty input gives one empty group.
		List<List<TrainingJubako>> lessonTrainingList = new ArrayList<List<TrainingJubako>>();
		List<TrainingJubako> currentList = new ArrayList<TrainingJubako>();
		// This local hides the field of the same name, and the field is not touched here. The
		// value -1 marks that no page has been seen yet.
		int currentLessonIndex = -1;
		for (TrainingJubako training : trainings) {
			// X座標10のものは3行目に配置する
			if (10 == training.getRow()) {
				// Row 10 is rewritten to 2, so the card lands in grid row index 1. This changes
				// the TrainingJubako object itself, and the flag makes showCards hide slot [2][0].
				training.setRow(2);
				hasFixedSlot = true;

			}
			int lessonIndex = training.getPage();
			// 問題が分かれる時
			if (0 <= currentLessonIndex) {
				if (currentLessonIndex != lessonIndex) {
					lessonTrainingList.add(currentList);
					currentList = new ArrayList<TrainingJubako>();
					currentLessonIndex = lessonIndex;
				}
			} else {
				currentLessonIndex = lessonIndex;
			}
			currentList.add(training);
		}
		lessonTrainingList.add(currentList);

		TrainingJubako[][] lessonTrainings = new TrainingJubako[lessonTrainingList
		                                                        .size()][];
		for (int i = 0; i < lessonTrainingList.size(); i++) {
			List<TrainingJubako> jubako = lessonTrainingList.get(i);
			lessonTrainings[i] = jubako
					.toArray(new TrainingJubako[jubako.size()]);

		}

		return lessonTrainings;
	}

	/**
	 * Starts the current voicePlayer field, not the mp argument, when the player reports that it
	 * is prepared.
	 */
	protected class PlayerPreparedListener implements MediaPlayer.OnPreparedListener {
		@Override
		public void onPrepared(MediaPlayer mp) {
			voicePlayer.start();
		}
	}

	/**
	 * 例問のWebView向けセットアップを行う
	 * 
	 * @param view
	 *            例問のWebView
	 * @param example
	 *            ルビのマークアップ（<rt>）されている例問の文字列
	 */
	private void loadExampleHtml(WebView view, String example) {
		int webViewWidth = 0;
		StringBuffer htmlData = new StringBuffer();
		// The inline div width grows with the text length. Eight characters give 8 * 30 = 240,
		// plus 18 is 258 px. Five or fewer characters use 90 + 18 = 108 px.
		int stringAreaSize = example.length() > 5 ? (example.length() * 30) : 90;
		webViewWidth = stringAreaSize + 18;

		htmlData.append("<div " + "style=\"display:table-cell;"
				+ "height:auto;" + "width:" + webViewWidth + "px;"
				+ "text-align:center;" + "vertical-align:middle;\""
				+ ">" + "<span " + "style=\"font-size:"
				+ "20"
				+ "px" + ";" + "color:#" + "000000" + ";\">" + example
				+ "</span>" + "</div>");
		view.loadDataWithBaseURL(null, htmlData.toString(), "text/html",
				"UTF-8", null);
		// ソフトウェアレイヤーで描画する
		view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		// 背景を透明にする
		view.setBackgroundColor(0);
		// スクロールバーは項目の上に表示
		view.setVerticalScrollbarOverlay(true);
		view.setHorizontalScrollbarOverlay(true);
		view.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		// 長押し時に動作しないようにする
		view.setOnLongClickListener(new ConsumeLongClickListener());
		// タッチ時に親Viewにも反応を伝播させる
		view.setOnTouchListener(new ParentClickTouchListener());

		// Removes ASCII digits and letters, including tag names such as rt. The length difference
		// against the unstripped value decides the width factor below.
		String strippedExample = example.replaceAll("[0-9]", "").replaceAll("[a-z]", "")
				.replaceAll("[A-Z]", "");
		int webViewWidthForExample = example.length();

		// For a 12-character example such as 漢<rt>かん</rt>, the ruby span is かん, and 2 * 0.75 = 1.5
		// is cast to 1. That is smaller than 12, so the width stays 12. The test needs <rt> at an
		// index above 0.
		if (example.indexOf("<rt>") > 0
				&& example.lastIndexOf("</rt>") > 0) {
			// ルビがあるかつルビの方が幅がある場合、ルビ部分の文字数を参考に幅を設定する
			int rubyWidth = (int) ((example.substring(example.indexOf("<rt>"),
					example.lastIndexOf("</rt>")).replace("<rt>", "")
					.length()) * rubyWidthScale);
			webViewWidthForExample = example.length();
			webViewWidthForExample = rubyWidth >= example.length() ? rubyWidth
					: webViewWidthForExample;
		}
		// Continuing that example, stripping removes r, t, r and t and leaves 8 characters. 12 - 8
		// = 4 is not below 2, so the width is 12 * 39 = 468. The factor 51 is used only when the
		// width exceeds 4 and the difference is below 2.
		setWebViewWidth(view, webViewWidthForExample > 4
				&& (webViewWidthForExample - strippedExample.length()) < 2 ? webViewWidthForExample * 51
						: webViewWidthForExample * 39);
	}

	/**
	 * カード画像を配置する。
	 * 
	 * @param trainings
	 */

	private void showCards(TrainingJubako[] trainings) {
		// すべて非表示
		ImageView[][] jubakoImageArray = getCardImageViews();
		// First blanks every card and slot, so cards from a previous page never stay visible.
		for (ImageView[] imageViews : jubakoImageArray) {
			for (ImageView imageView : imageViews) {
				imageView.setImageDrawable(null);
				imageView.setVisibility(View.INVISIBLE);
			}
		}
		View[][] answerLayouts = getAnswerLayouts();
		for (View[] answerLayout : answerLayouts) {
			for (View view : answerLayout) {
				view.setVisibility(View.INVISIBLE);
			}
		}
		// 該当の画像のみ表示
		for (TrainingJubako training : trainings) {
			// Trainings at row 0 and column 0 have no card and are skipped. Any other row must be
			// 1 to 4 and column 1 to 3, because they index the 4-by-3 grid directly.
			if (training.getRow() != 0
					|| training.getColumn() != 0) {

				ImageView imageView = jubakoImageArray[training.getRow() - 1][training
				                                                         .getColumn() - 1];
				// The card becomes visible only if both the card and the overlay load without an
				// IOException, apart from a missing overlay file, which loadOverlayImage absorbs.
				// The slot below is shown either way.
				try {
					loadCardImage(imageView, training.getCard().getImageFileName(),
							training.getRow());
					loadOverlayImage(imageView, training.getCard()
							.getImageFileName(), training.getRow());
					imageView.setVisibility(View.VISIBLE);
				} catch (IOException e) {
					Logger.error(
							"failed load card image file.", e);
				}
				answerLayouts[training.getRow() - 1][training.getColumn() - 1]
				                                .setVisibility(View.VISIBLE);
			}
		}

		// Caches the bitmap each normal and over view currently shows, keyed by view id, for the
		// hover swap in AnswerDropListener. Empty views are skipped, so any older entry for them
		// stays in the cache.
		for(ImageView[] imageViews : new ImageView[][] { cardImagesNormal, cardImagesOver }) {
			for(int i = 0; i < imageViews.length; i++) {
				BitmapDrawable drawable = (BitmapDrawable)imageViews[i].getDrawable();
				if(drawable != null)
					bitmapCache.put(imageViews[i].getId(), drawable.getBitmap());
			}
		}

		// Once any training had row 10, the first position of the third grid row is hidden on
		// every page.
		if (hasFixedSlot) {
			jubakoImageArray[2][0].setVisibility(View.GONE);
			answerLayouts[2][0].setVisibility(View.GONE);
		}
	}

	/**
	 * 回答欄にあらかじめ表示するトレーニングを配置する
	 * 
	 * @param trainings
	 *            表示中のレッスンのトレーニング
	 */
	private void showChoices(TrainingJubako[] trainings) {
		// Hides all 12 example WebViews. Then, for each type 3 training, it shows and fills the
		// WebView at that row and column and stores the training's jubako id on the matching slot.
		// This is how pre-filled answers reach judgeAnswer.
		WebView[][] exampleTexts = getExampleWebViews();
		for (WebView[] exampleTextList : exampleTexts) {
			for (WebView exampleText : exampleTextList) {
				exampleText.setVisibility(View.INVISIBLE);
			}
		}
		View[][] answerTexts = getAnswerLayouts();
		for (TrainingJubako training : filterChoices(trainings)) {
			WebView exampleText = exampleTexts[training.getRow() - 1][training
			                                                      .getColumn() - 1];
			exampleText.setVisibility(View.VISIBLE);
			// The R.bool flag chooses between inline HTML built by loadExampleHtml and the asset
			// template used by loadChoiceHtml.
			if (getResources().getBoolean(R.bool.is_nexus7))
				loadExampleHtml(exampleText, training.getHtmlText());
			else
				loadChoiceHtml(exampleText, training.getHtmlText());
			answerTexts[training.getRow() - 1][training.getColumn() - 1].setTag(
					R.id.tag_training_jubako_answer_jubako_id,
					training.getJubakoId());
		}
	}

	/**
	 * 回答欄にあらかじめ表示する種別（3）のトレーニングを抽出する
	 * 
	 * @param trainings
	 * @return 抽出したトレーニング
	 */
	private TrainingJubako[] filterChoices(
			TrainingJubako[] trainings) {
		// Keeps only type 3 trainings, in input order. An input without any returns an empty
		// array.
		List<TrainingJubako> allCorrectAnswerList = new ArrayList<TrainingJubako>();
		for (TrainingJubako training : trainings) {
			if (training.getType() == 3) {
				allCorrectAnswerList.add(training);
			}
		}
		return allCorrectAnswerList
				.toArray(new TrainingJubako[allCorrectAnswerList.size()]);
	}

	/**
	 * 回答テキストを表示
	 * 
	 * @param trainings
	 *            表示する回答テキストのトレーニング
	 */
	private void layoutChoices(TrainingJubako[] trainings) {
		// 回答欄にあらかじめ表示しないトレーニングを選択肢にする
		List<Integer> layoutIndexesAfterPlacing = new ArrayList<Integer>();
		// Collects the indexes of every training that is not type 3. The n-th such training is
		// bound to the n-th ChoiceTextView and the n-th placeholder, so at most nine are expected,
		// matching the nine views.
		for (int i = 0; i < trainings.length; i++) {
			if (trainings[i].getType() == 3) {
				continue;
			}
			layoutIndexesAfterPlacing.add(i);
		}
		// レイアウト対象のテキストを表示
		hideChoices();
		// hideChoices ran just above, so choices left over from an earlier page with more choices
		// stay hidden.
		ChoiceTextView[] choices = getChoiceTextViews();
		WebView[] placeholders = getChoiceWebViews();
		for (int i = 0; i < layoutIndexesAfterPlacing.size(); i++) {
			TrainingJubako currentLesson = trainings[layoutIndexesAfterPlacing
			                                         .get(i)];
			ChoiceTextView choiceText = choices[i];
			choiceText.setChoiceId(currentLesson.getJubakoId());
			choiceText.setVisibility(View.VISIBLE);

			StringBuffer htmlData = new StringBuffer();
			boolean isNexus7 = getResources().getBoolean(R.bool.is_nexus7);
			// Under the R.bool flag the widths use fixed numbers; otherwise they scale with
			// density. Example without the flag at density 2: a 3-character text gives 2 * 30 = 60
			// and 60 + 12 = 72 px for the inline div. An 8-character text gives 8 * 16 = 128 and
			// 140 px.
			int verticalDPIMod = isNexus7 ? 3 : 0;
			String pixel = "px";
			int stringAreaSize = isNexus7 ? (currentLesson.getPlainText().length() > 5 ? currentLesson
					.getPlainText().length() * 48 : 180) : currentLesson
					.getPlainText().length() > 5 ? (int) (currentLesson
							.getPlainText().length() * (density * 8)) : (int) (density * 30);
			int webViewWidth = isNexus7 ? (stringAreaSize + 36) : (int) ((stringAreaSize + (density * 6)));
			int textAreaHeight = isNexus7 ? 50 : 25;
			int textSize = isNexus7 ? 24 : 12;

			htmlData.append("<div " + "style=\"display:table-cell;" + "height:"
					+ textAreaHeight + pixel + ";" + "width:" + webViewWidth
					+ pixel + ";" + "text-align:center;"
					+ "vertical-align:middle;\"" + ">" + "<span "
					+ "style=\"font-size:" + textSize + pixel + ";"
					+ "color:#000000" + ";\">" + currentLesson.getHtmlText()
					+ "</span>" + "</div>");

			// Below API level 11 the choice loads the asset template with an asset base URL. From
			// level 11 on it gets the inline div and a software layer, because setLayerType exists
			// only from that level. The placeholder always uses the inline div.
			if (Build.VERSION.SDK_INT < 11) {
				choiceText.loadDataWithBaseURL("file:///android_asset/",
						readChoiceTemplate(currentLesson.getHtmlText()), "text/html",
						"UTF-8", null);
			} else {
				choiceText.loadDataWithBaseURL(null, htmlData.toString(),
						"text/html", "UTF-8", null);
				// ソフトウェアレイヤーで描画する
				choiceText.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
			// 背景を透明にする
			choiceText.setBackgroundColor(0);
			choiceText.setVerticalScrollbarOverlay(true);
			choiceText.setVerticalScrollBarEnabled(false);
			choiceText.setHorizontalScrollbarOverlay(true);
			choiceText.setHorizontalScrollBarEnabled(false);

			// プレースホルダーにも同じHTMLを表示する
			WebView choicePlaceholder = placeholders[i];
			choicePlaceholder.loadDataWithBaseURL(null, htmlData.toString(),
					"text/html", "UTF-8", null);
			// 背景を透明にする
			choicePlaceholder.setBackgroundColor(0);
			choicePlaceholder.setVerticalScrollbarOverlay(true);
			choicePlaceholder.setVerticalScrollBarEnabled(false);

			// originalText is the HTML with ASCII digits and letters removed, while textLength is
			// the plain text length. Their difference drives the width branches below.
			String originalText = currentLesson.getHtmlText();
			originalText = originalText.replaceAll("[0-9]", "")
					.replaceAll("[a-z]", "").replaceAll("[A-Z]", "");

			int textLength = currentLesson.getPlainText().length();
			// Applies the same ruby rule as loadExampleHtml, measured against the plain text
			// length.
			if (0 < currentLesson.getHtmlText().indexOf("<rt>")
					&& 0 < currentLesson.getHtmlText().lastIndexOf("</rt>")) {
				// ルビがあるかつルビの方が幅がある場合、ルビ部分の文字数を参考に幅を設定する
				int rubyWidth = (int) ((currentLesson.getHtmlText().substring(
						currentLesson.getHtmlText().indexOf("<rt>"),
						currentLesson.getHtmlText().lastIndexOf("</rt>")).replace("<rt>",
						"").length()) * rubyWidthScale);
				textLength = currentLesson.getPlainText().length();
				textLength = rubyWidth >= currentLesson.getPlainText()
						.length() ? rubyWidth : textLength;

			}
			// With the flag, verticalDPIMod is 3. The text （×） gets 3 * 42 = 126 px on both views.
			// A 3-character text whose difference is below 1 gets 3 * 16 * 3 + 80 / 3 = 144 + 26 =
			// 170 px.
			if (isNexus7) {
				if (4 >= textLength) {
					// "（×）"の選択肢だけ例外的に扱う
					if (currentLesson.getHtmlText().equals("（×）")) {
						int width = verticalDPIMod * 42;
						setWebViewWidth(choiceText, width);
						setWebViewWidth(choicePlaceholder, width);
						continue;
					}
					if (1 > textLength - originalText.length()) {
						// Each continue in this block skips the shared placeholder width at the
						// end of the loop, because the placeholder is sized already. The
						// zero-length continue leaves both widths untouched and also avoids
						// dividing 80 by zero.
						if (0 == textLength) {
							continue;
						}
						int total = verticalDPIMod * 16 * textLength + 80 / textLength;
						setWebViewWidth(choiceText, total);
						setWebViewWidth(choicePlaceholder, total);
						continue;
					}
					// In this branch only the choice is sized here. The placeholder gets the same
					// webViewWidth at the end of the loop.
					webViewWidth = textLength * (verticalDPIMod * 13);
					setWebViewWidth(choiceText, webViewWidth);
				} else {
					int charWidth;
					if ((textLength - originalText.length()) < 2) {
						charWidth = verticalDPIMod * 17;
					} else {
						charWidth = verticalDPIMod * 13;
					}
					webViewWidth = textLength * charWidth;
					setWebViewWidth(choiceText, webViewWidth);
				}
			} else {
				// At density 2, a 3-character text with a difference below 1 gets 32 * 3 + 26 =
				// 122 px, and with a difference of 1 or more it gets 24 * 3 = 72 px. Texts longer
				// than 4 characters use 34 or 24 px per character, for example 6 * 34 = 204.
				if (4 >= textLength) {
					if (currentLesson.getHtmlText().equals("（×）")) {
						setWebViewWidth(choiceText, (int) (42 * density));
						int width = (int) (42 * density);
						setWebViewWidth(choicePlaceholder, width);
						continue;
					}
					if ((textLength - originalText.length()) < 1) {
						if (0 == textLength) {
							continue;
						}
						int baseWidth = (int) (16 * density) * textLength;
						int padding = 80 / textLength;
						setWebViewWidth(choiceText, baseWidth + padding);
						webViewWidth = textLength * (int) (16 * density) + padding;
					} else {
						setWebViewWidth(choiceText, (int) (12 * density) * textLength);
						webViewWidth = textLength * (int) (12 * density);
					}
				} else {
					float charWidth;
					if ((textLength - originalText.length()) < 2) {
						setWebViewWidth(choiceText, (int) (17 * density) * textLength);
						charWidth = 17 * density;
					} else {
						setWebViewWidth(choiceText, (int) (12 * density) * textLength);
						charWidth = 12 * density;
					}
					// charWidth is truncated before the multiplication, matching the (int) casts
					// used for the choice width, so both views get the same number.
					webViewWidth = textLength * (int) charWidth;
				}
			}
			// The placeholder takes the last webViewWidth computed above. Branches that ended with
			// continue never reach this line.
			setWebViewWidth(choicePlaceholder, webViewWidth);
		}
	}

	private void loadChoiceHtml(WebView view, String choiceText) {
		// Sets up the WebView the same way as loadExampleHtml, but the markup comes from the asset
		// template and no width is set here.
		String htmlData = readChoiceTemplate(choiceText);

		view.loadDataWithBaseURL(Build.VERSION.SDK_INT < 11 ? "file:///android_asset/"
				: null, htmlData, "text/html", "UTF-8", null);
		if (Build.VERSION.SDK_INT >= 11) {
			// ソフトウェアレイヤーで描画する
			view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		// 背景を透明にする
		view.setBackgroundColor(0);
		view.setVerticalScrollbarOverlay(true);
		view.setHorizontalScrollbarOverlay(true);
		view.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		// 長押し時に動作しないようにする
		view.setOnLongClickListener(new ConsumeLongClickListener());
		// タッチ時に親Viewにも反応を伝播させる
		view.setOnTouchListener(new ParentClickTouchListener());
	}

	private String readChoiceTemplate(String replaceText) {
		BufferedReader in = null;

		try {
			// Lines are joined without line breaks, and a line equal to __CHOICE_TEXT__ is
			// replaced by the given text. On a read error the error is logged and an empty string
			// is returned.
			InputStream reader = getAssets().open("choice_template.html");
			in = new BufferedReader(new InputStreamReader(reader, Charset.forName("UTF-8")));
			StringBuilder sb = new StringBuilder();
			String str;

			while ((str = in.readLine()) != null) {
				if (str.equals("__CHOICE_TEXT__")) {
					sb.append(replaceText);
				} else {
					sb.append(str);
				}
			}
			return sb.toString();
		} catch (IOException e) {
			Logger.error("failed read template file.", e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Logger.error("failed close template file.", e);
				}
			}
		}
		return "";
	}

	private void setWebViewWidth(WebView view, int width) {
		// Changes the width on the view's current LayoutParams object in place, without calling
		// setLayoutParams.
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		lp.width = width;
		view.refreshDrawableState();
	}

	private void loadCardImage(ImageView imageView, String fileName, int index)
			throws IOException {
		InputStream jubakoImageStream = null;

		// Promo builds read cards from bundled assets under images/card/, and other builds read
		// them from internal files under images/. If opening fails, the exception leaves before
		// the try, so there is no stream to close.
		if(TopActivity.isPromo)
			jubakoImageStream = getAssets().open("images/card/" + fileName);
		else
			jubakoImageStream = new FileInputStream(new File(getFilesDir(), "images/" + fileName).getAbsolutePath());

		try {
			Bitmap originalImage = BitmapFactory.decodeStream(jubakoImageStream);
			int width = originalImage.getWidth();
			int height = originalImage.getHeight();

			int matrixSize = 0;

			Matrix matrix = new Matrix();

			// index is the training row: 1 uses the left width, 2 and 3 use the center width, and
			// 4 uses the right width. Any other value leaves the size at 0.
			switch (index) {
			case 1: {
				matrixSize = getResources().getDimensionPixelSize(
						R.dimen.jubakoLeftWidth);
				break;
			}
			case 2: {
				matrixSize = getResources().getDimensionPixelSize(
						R.dimen.jubakoCenterWidth);
				break;
			}
			case 3: {
				matrixSize = getResources().getDimensionPixelSize(
						R.dimen.jubakoCenterWidth);

				break;
			}
			case 4: {
				matrixSize = getResources().getDimensionPixelSize(
						R.dimen.jubakoRightWidth);
				break;
			}

			default:
				break;
			}

			// One factor scales both axes, which keeps the aspect ratio. Example: a 300 by 200
			// image with a 150 px target width gives a factor of 0.5 and a 150 by 100 bitmap. On
			// displays with density above 2.0, the fixed factor 1.5 is used instead, so 300 by 200
			// becomes 450 by 300.
			float scaleWidth = ((float) matrixSize) / width;
			float scaleHeight = scaleWidth;

			DisplayMetrics dis = getResources().getDisplayMetrics();
			density = dis.density;
			if (density > 2.0f) {
				matrix.postScale(1.5f, 1.5f);
			} else {
				matrix.postScale(scaleWidth, scaleHeight);
			}
			Bitmap resizeBmp = Bitmap.createBitmap(originalImage, 0, 0, width,
					height, matrix, true);

			imageView.setImageBitmap(resizeBmp);
		} finally {
			jubakoImageStream.close();
		}
	}

	private void loadOverlayImage(ImageView imageView, String fileName,
			int index) throws IOException {

		ImageView overView;
		// The overlay goes into the over ImageView at the same grid position, found from the card
		// view's id.
		overView = findOverImageView(imageView);

		// card.png becomes card_over.png, and every .png in the name is removed before the suffix
		// is added. A missing overlay file is only printed, while other IOExceptions reach
		// showCards.
		fileName = fileName.replace(".png", "") + "_over.png";

		Logger.debug("card image fileNameOver = " + fileName);

		try {
			loadCardImage(overView, fileName, index);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 重箱のカード画像のViewを取得する。
	 * 
	 */
	private ImageView[][] getCardImageViews() {

		// Besides returning the 4-by-3 grid of normal card views, this refills cardImagesNormal
		// and cardImagesOver in row-major order. findOverImageView and findOverImageViews index
		// those arrays by grid position.
		ImageView jubako11View = (ImageView) findViewById(R.id.image_training_jubako_answer_1_1);

		ImageView jubako12View = (ImageView) findViewById(R.id.image_training_jubako_answer_1_2);
		ImageView jubako13View = (ImageView) findViewById(R.id.image_training_jubako_answer_1_3);

		ImageView jubako11oView = (ImageView) findViewById(R.id.image_training_jubako_answer_1_1o);

		ImageView jubako12oView = (ImageView) findViewById(R.id.image_training_jubako_answer_1_2o);
		ImageView jubako13oView = (ImageView) findViewById(R.id.image_training_jubako_answer_1_3o);

		ImageView jubako1View[] = {

		jubako11View, jubako12View, jubako13View };
		// 縦の2行目の重箱1, 2、3
		ImageView jubako21View = (ImageView) findViewById(R.id.image_training_jubako_answer_2_1);
		ImageView jubako22View = (ImageView) findViewById(R.id.image_training_jubako_answer_2_2);
		ImageView jubako23View = (ImageView) findViewById(R.id.image_training_jubako_answer_2_3);

		ImageView jubako21oView = (ImageView) findViewById(R.id.image_training_jubako_answer_2_1o);
		ImageView jubako22oView = (ImageView) findViewById(R.id.image_training_jubako_answer_2_2o);
		ImageView jubako23oView = (ImageView) findViewById(R.id.image_training_jubako_answer_2_3o);

		ImageView jubako2View[] = { jubako21View,
				jubako22View, jubako23View };

		// 縦の3行目の重箱1, 2、3
		ImageView jubako31View = (ImageView) findViewById(R.id.image_training_jubako_answer_3_1);
		ImageView jubako32View = (ImageView) findViewById(R.id.image_training_jubako_answer_3_2);
		ImageView jubako33View = (ImageView) findViewById(R.id.image_training_jubako_answer_3_3);

		ImageView jubako31oView = (ImageView) findViewById(R.id.image_training_jubako_answer_3_1o);
		ImageView jubako32oView = (ImageView) findViewById(R.id.image_training_jubako_answer_3_2o);
		ImageView jubako33oView = (ImageView) findViewById(R.id.image_training_jubako_answer_3_3o);

		ImageView jubako3View[] = {

		jubako31View, jubako32View, jubako33View };

		// 縦の4行目の重箱1, 2、3
		ImageView jubako41View = (ImageView) findViewById(R.id.image_training_jubako_answer_4_1);
		ImageView jubako42View = (ImageView) findViewById(R.id.image_training_jubako_answer_4_2);
		ImageView jubako43View = (ImageView) findViewById(R.id.image_training_jubako_answer_4_3);

		ImageView jubako41oView = (ImageView) findViewById(R.id.image_training_jubako_answer_4_1o);
		ImageView jubako42oView = (ImageView) findViewById(R.id.image_training_jubako_answer_4_2o);
		ImageView jubako43oView = (ImageView) findViewById(R.id.image_training_jubako_answer_4_3o);

		ImageView jubako4View[] = { jubako41View,
				jubako42View, jubako43View };

		cardImagesNormal = new ImageView[] {
			jubako11View, jubako12View, jubako13View,
			jubako21View, jubako22View, jubako23View,
			jubako31View, jubako32View, jubako33View,
			jubako41View, jubako42View, jubako43View,
		};

		cardImagesOver = new ImageView[] {
			jubako11oView, jubako12oView, jubako13oView,
			jubako21oView, jubako22oView, jubako23oView,
			jubako31oView, jubako32oView, jubako33oView,
			jubako41oView, jubako42oView, jubako43oView,
		};
		return new ImageView[][] { jubako1View, jubako2View, jubako3View,
				jubako4View };
	}

	private View[][] getAnswerLayouts() {
		// Builds a new 4-by-3 array on each call from the same layout views, so a tag set through
		// one call is seen through any other call.
		View[][] jubako = {
				// 縦の1行目の重箱1, 2、3
				{
						findViewById(R.id.layout_training_jubako_answer_1_1),
						findViewById(R.id.layout_training_jubako_answer_1_2),
						findViewById(R.id.layout_training_jubako_answer_1_3) },
						// 縦の2行目の重箱1, 2、3
						{
								findViewById(R.id.layout_training_jubako_answer_2_1),
								findViewById(R.id.layout_training_jubako_answer_2_2),
								findViewById(R.id.layout_training_jubako_answer_2_3) },
								// 縦の3行目の重箱1, 2、3
								{
										findViewById(R.id.layout_training_jubako_answer_3_1),
										findViewById(R.id.layout_training_jubako_answer_3_2),
										findViewById(R.id.layout_training_jubako_answer_3_3) },
										// 縦の4行目の重箱1, 2、3
										{
												findViewById(R.id.layout_training_jubako_answer_4_1),
												findViewById(R.id.layout_training_jubako_answer_4_2),
												findViewById(R.id.layout_training_jubako_answer_4_3) } };
		return jubako;
	}

	/**
	 * 重箱 回答先のルビをWebViewで表示領域を取得する。
	 */
	private WebView[][] getExampleWebViews() {
		WebView[][] jubako = {
				// 縦の1行目の重箱1, 2、3
				{
						(WebView) findViewById(R.id.text_training_jubako_answer_example_1_1),
						(WebView) findViewById(R.id.text_training_jubako_answer_example_1_2),
						(WebView) findViewById(R.id.text_training_jubako_answer_example_1_3) },
						// 縦の2行目の重箱1, 2、3
						{
								(WebView) findViewById(R.id.text_training_jubako_answer_example_2_1),
								(WebView) findViewById(R.id.text_training_jubako_answer_example_2_2),
								(WebView) findViewById(R.id.text_training_jubako_answer_example_2_3) },
								// 縦の3行目の重箱1, 2、3
								{
										(WebView) findViewById(R.id.text_training_jubako_answer_example_3_1),
										(WebView) findViewById(R.id.text_training_jubako_answer_example_3_2),
										(WebView) findViewById(R.id.text_training_jubako_answer_example_3_3) },
										// 縦の4行目の重箱1, 2、3
										{
												(WebView) findViewById(R.id.text_training_jubako_answer_example_4_1),
												(WebView) findViewById(R.id.text_training_jubako_answer_example_4_2),
												(WebView) findViewById(R.id.text_training_jubako_answer_example_4_3) } };
		return jubako;
	}

	/**
	 * 選択肢のＨＴＭＬを配置する表示領域を取得する
	 * 
	 * @return 選択肢の入った表示領域
	 */
	private WebView[] getChoiceWebViews() {
		// Returns nine placeholders, index-aligned with the nine views of getChoiceTextViews.
		// layoutChoices gives each pair the same HTML.
		return new WebView[] {
				(WebView) findViewById(R.id.text_choice_placeholder_1),
				(WebView) findViewById(R.id.text_choice_placeholder_2),
				(WebView) findViewById(R.id.text_choice_placeholder_3),
				(WebView) findViewById(R.id.text_choice_placeholder_4),
				(WebView) findViewById(R.id.text_choice_placeholder_5),
				(WebView) findViewById(R.id.text_choice_placeholder_6),
				(WebView) findViewById(R.id.text_choice_placeholder_7),
				(WebView) findViewById(R.id.text_choice_placeholder_8),
				(WebView) findViewById(R.id.text_choice_placeholder_9) };
	}

	/**
	 * 選択肢を非表示にする
	 */
	private void hideChoices() {
		for (ChoiceTextView view : getChoiceTextViews()) {
			view.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 選択肢のViewを取得する。
	 */
	private ChoiceTextView[] getChoiceTextViews() {
		return new ChoiceTextView[] {
				(ChoiceTextView) findViewById(R.id.text_choice_1),
				(ChoiceTextView) findViewById(R.id.text_choice_2),
				(ChoiceTextView) findViewById(R.id.text_choice_3),
				(ChoiceTextView) findViewById(R.id.text_choice_4),
				(ChoiceTextView) findViewById(R.id.text_choice_5),
				(ChoiceTextView) findViewById(R.id.text_choice_6),
				(ChoiceTextView) findViewById(R.id.text_choice_7),
				(ChoiceTextView) findViewById(R.id.text_choice_8),
				(ChoiceTextView) findViewById(R.id.text_choice_9) };
	}

	@Override
	public void onResultDialogClosed(boolean isCorrect) {
		// After a correct answer the board resets; after an incorrect one only the result views hide.
		if (isCorrect) {
			resetAnswers();
		} else {
			hideResultViews();
		}
	}

	@Override
	public void stopVoice() {

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// super.onDestroy runs first. Then the WebViews are destroyed, the choice views
		// unregistered and every card and overlay bitmap removed from its ImageView, before the
		// player, cache and arrays are dropped.
		WebView[][] exampleTexts = getExampleWebViews();
		for (int i = 0; i < exampleTexts.length; i++) {
			for (int j = 0; j < exampleTexts[i].length; j++) {
				exampleTexts[i][j].setBackgroundDrawable(null);
				exampleTexts[i][j].destroy();
			}
		}
		for (WebView webView : getChoiceWebViews()) {
			webView.setBackgroundDrawable(null);
			webView.destroy();
		}

		ChoiceTextView[] choiceTextViews = getChoiceTextViews();
		for (ChoiceTextView view : choiceTextViews) {
			view.unregister();
			view.setBackgroundDrawable(null);
			view.destroy();
		}
		((ImageView) findViewById(R.id.image_training_jubako_answer_1_1))
		.setImageBitmap(null);
		((ImageView) findViewById(R.id.image_training_jubako_answer_1_2))
		.setImageBitmap(null);
		((ImageView) findViewById(R.id.image_training_jubako_answer_1_3))
		.setImageBitmap(null);
		((ImageView) findViewById(R.id.image_training_jubako_answer_1_1o))
		.setImageBitmap(null);
		((ImageView) findViewById(R.id.image_training_jubako_answer_1_2o))
		.setImageBitmap(null);
		((ImageView) findViewById(R.id.image_training_jubako_answer_1_3o))
		.setImageBitmap(null);

		((ImageView) findViewById(R.id.image_training_jubako_answer_2_1))
		.setImageBitmap(null);
		((ImageView) findViewById(R.id.image_training_jubako_answer_2_2))
		.setImageBitmap(null);
		((ImageView) findViewById(R.id.image_training_jubako_answer_2_3))
		.setImageBitmap(null);
		((ImageView) findViewById(R.id.image_training_jubako_answer_2_1o))
		.setImageBitmap(null);
		((ImageView) findViewById(R.id.image_training_jubako_answer_2_2o))
		.setImageBitmap(null);
		((ImageView) findViewById(R.id.image_training_jubako_answer_2_3o))
		.setImageBitmap(null);

		((ImageView) findViewById(R.id.image_training_jubako_answer_3_1))
		.setImageBitmap(null);
		((ImageView) findViewById(R.id.image_training_jubako_answer_3_2))
		.setImageBitmap(null);
		((ImageView) findViewById(R.id.image_training_jubako_answer_3_3))
		.setImageBitmap(null);
		((ImageView) findViewById(R.id.image_training_jubako_answer_3_1o))
		.setImageBitmap(null);
		((ImageView) findViewById(R.id.image_training_jubako_answer_3_2o))
		.setImageBitmap(null);
		((ImageView) findViewById(R.id.image_training_jubako_answer_3_3o))
		.setImageBitmap(null);

		((ImageView) findViewById(R.id.image_training_jubako_answer_4_1))
		.setImageBitmap(null);
		((ImageView) findViewById(R.id.image_training_jubako_answer_4_2))
		.setImageBitmap(null);
		((ImageView) findViewById(R.id.image_training_jubako_answer_4_3))
		.setImageBitmap(null);
		((ImageView) findViewById(R.id.image_training_jubako_answer_4_1o))
		.setImageBitmap(null);
		((ImageView) findViewById(R.id.image_training_jubako_answer_4_2o))
		.setImageBitmap(null);
		((ImageView) findViewById(R.id.image_training_jubako_answer_4_3o))
		.setImageBitmap(null);

		if (voicePlayer != null) {
			voicePlayer.release();
			voicePlayer = null;
		}
		bitmapCache.clear();
		lessonTrainings = null;
		answerChecker = null;
		if (choiceLayoutParams != null) {
			choiceLayoutParams.clear();
		}
		choiceLayoutParams = null;
		cardImagesNormal = null;
		cardImagesOver = null;
		System.gc();
	}

	@Override
	protected void onResume() {
		super.onResume();
		ImageView img = (ImageView) findViewById(R.id.image_pencil);
		TextView textView = (TextView) findViewById(R.id.pencil_text);
		// The header and answer frame depend on isJapanese(). Japanese gets a title image and the
		// answer background; otherwise localized text for keys 86 and 87 is shown with an icon and
		// the answer_e background.
		if(isJapanese()) {
			img.setImageResource(R.drawable.img_training_utiyoso_title);
			img.setVisibility(View.VISIBLE);
			textView.setText("");
			textView.setVisibility(View.GONE);
		} else {
			img.setVisibility(View.GONE);
			textView.setText(localize("86"));
			textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.img_training_sutitle_drag_icon, 0, 0, 0);
			textView.setVisibility(View.VISIBLE);
		}

		((LinearLayout)findViewById(R.id.layout_training_question_bg)).setBackgroundResource(R.drawable.img_mondai_waku);
		RelativeLayout ll = (RelativeLayout)findViewById(R.id.layout_training_tense_answer);
		TextView wordView = (TextView)findViewById(R.id.word_text);
		if(isJapanese()) {
			ll.setBackgroundResource(R.drawable.answer);
			wordView.setText("");
			wordView.setVisibility(View.GONE);
		} else {
			ll.setBackgroundResource(R.drawable.answer_e);
			wordView.setText(localize("87"));
			wordView.setVisibility(View.VISIBLE);
		}
	}

	private static final class ParentClickTouchListener implements
	View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Forwards only the finger-up event, as a click on the parent ViewGroup. Returning
			// true for every event keeps the WebView from handling the touch itself.
			if (MotionEvent.ACTION_UP == event.getAction()) {
				ViewParent parent = v.getParent();
				if (parent instanceof ViewGroup) {
					((ViewGroup) parent).performClick();
				}
			}
			return true;
		}
	}

	private static final class ConsumeLongClickListener implements
	View.OnLongClickListener {
		@Override
		public boolean onLongClick(View v) {
			// Returning true consumes the long press, so the WebView's own long-press handling
			// does not run.
			return true;
		}
	}
}
