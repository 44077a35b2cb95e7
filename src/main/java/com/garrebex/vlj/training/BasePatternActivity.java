/*
 * Runs one entry of a grammar training list in an abstract base screen that subclasses fill with a
 * layout, judging, undo and voice stopping. onCreate opens a TrainingDatabase2, forces the
 * Japanese locale and inflates getLayoutId(), and only then may a subclass call setup or
 * setupPattern, which look up footer views, wire next/prev navigation and register local broadcast
 * receivers. The static position indexes TrainingList1Activity.rows and is shared by every pattern
 * screen; navigate moves it and starts the activity matching the target row's type. Judging shows
 * correct or incorrect feedback with a short sound, and an answer dialog whose dismissal hands
 * control to an AnswerResultListener. Footer buttons are toggled through "play_sound" and
 * "move_control" broadcasts.
 */
package com.garrebex.vlj.training;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrebex.vlj_common.locale.LocaleProvider;
import com.garrebex.vlj_common.util.Logger;
import com.garrebex.vlj_common.util.Preferences;
import com.garrebex.vlj_common.view.FrameButtonPlus;
import com.garrebex.vlj_common.view.ImageButtonPlus;
import com.garrebex.vlj_common.view.TextViewAutoResizeFont;
import com.garrebex.vlj_g_b1.GrammarSelectionActivity;
import com.garrebex.vlj_g_b1.QuestionSelectionListActivity;
import com.garrebex.vlj_g_b1.TrainingList1Activity;
import com.garrebex.vlj_g_b1.localization.LocalizationManager;
import com.garrebex.vlj_g_b1.common.BaseActivity;
import com.garrebex.vlj_g_b1.database.GrammarMemorization;
import com.garrebex.vlj_g_b1.training.database.TrainingDatabase2;

import java.lang.ref.WeakReference;
import java.util.Locale;

import jp.co.nttls.vlj.g.b2.R;

public abstract class BasePatternActivity extends BaseActivity implements AnswerCallback {
	/**
	 * Index into TrainingList1Activity.rows shared by all pattern screens; navigate changes it
	 * before starting the next screen so the new instance reads the new row, and getTrainingId and
	 * updatePagingText read it.
	 */
	public static int position = 0;

	/**
	 * Set once navigate has started a transition so a second tap before finish takes effect cannot
	 * launch another screen; setupPattern resets it.
	 */
	boolean navigating = false;

	/**
	 * Snapshots of the footer arrows' enabled state taken at the end of setupPattern;
	 * soundReceiver restores them when playback ends.
	 */
	protected boolean prevEnabled;
	protected boolean nextEnabled;

	/** 再生終えたmp3ファイルを解放するのに使用するHandler */
	private Handler handler = new Handler();

	/**
	 * Picks the target screen from the row at position + offset: types 1 to 4 map to the four
	 * pattern activity classes, and any other type leaves intent null so nothing happens and
	 * position stays put. Example: position 3, offset 1, row 4 of type 2 starts
	 * PatternTenseActivity and position becomes 4.
	 */
	private void navigate(int offset) {
		if (this.navigating)
			return;

		Intent intent;
		// Callers pass +1 only when a later row exists and -1 only when position > 0, keeping the
		// index inside rows.
		switch (TrainingList1Activity.rows.get(position + offset).getType()) {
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
			default:
				intent = null;
				break;
		}

		if (intent != null) {
			intent.putExtra("category_id", this.categoryId);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			// The database is closed and nulled here so onDestroy of this instance does not close
			// it a second time.
			if (this.historyDb != null) {
				this.historyDb.close();
			}
			this.historyDb = null;

			// Updated before startActivity so the next screen's onCreate already sees the new
			// index.
			position += offset;
			this.navigating = true;
			startActivity(intent);
			finish();
			int inSlide, outSlide;
			// Going forward slides the screens in from the right; going back slides them in from
			// the left.
			if (offset > 0) {
				inSlide = R.anim.activity_right_enter;
				outSlide = R.anim.activity_right_exit;
			} else {
				inSlide = R.anim.activity_left_enter;
				outSlide = R.anim.activity_left_exit;
			}
			overridePendingTransition(inSlide, outSlide);
		}
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Subfunctions and member variables.
	//
	// ///////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Show training answer dialog.<br>
	 * 回答ダイアログを表示する。
	 *
	 * @param args
	 *            holds "isCorrect", true if the answer is correct.<br>
	 *            回答が正解の場合は"isCorrect"にtrueを指定。
	 */
	private void showResultDialog(Bundle args) {
		final TrainingAnswerDialog dialog = new TrainingAnswerDialog(this, this);

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// While the incorrect frame is still shown, dismissal changes nothing and the
				// incorrect feedback stays up; otherwise the listener given to setupPattern is
				// notified, or without one hideResultViews restores the answer area.
				if (findViewById(R.id.resultNGFrameLayout).getVisibility() != View.VISIBLE) {
					if (callback == null) {
						hideResultViews();
					} else {
						callback.onAnswerResult();
					}
				}
			}
		});

		final boolean isCorrect = args.getBoolean("isCorrect");
		final SharedPreferences prefs = getSharedPreferences("grammer", MODE_PRIVATE);
		// Falls back to the current locale's language when no "select_lang" was saved; only "ja"
		// switches the dialog to Japanese.
		final String lang = prefs.getString("select_lang", LocaleProvider.getLocale().getLanguage());

		dialog.setJapanese("ja".equals(lang));
		dialog.setCorrectAnswer(isCorrect);
		// The dialog gets the main voice, the paired voice derived in setupPattern (null when
		// there is none) and the explanation image name.
		dialog.setVoiceName(audioPath);
		dialog.setSecondVoiceName(altAudioPath);
		dialog.setImageName(explanation);
		dialog.show();
	}

	/**
	 * Create SoundPool instance on each API version.<br>
	 * 実行端末のAPIバージョン毎に適した方法でSoundPoolのインスタンスを作成する。
	 *
	 * @param maxStream
	 *            the number of max stream
	 * @return new SoundPool instance. SoundPoolのインスタンス。
	 */
	@TargetApi(21)
	private SoundPool createSoundPool(int maxStream) {
		// AudioAttributes can only be applied in API level 21 or higher.
		if (Build.VERSION.SDK_INT < 21) {
			// Below API 21 the legacy constructor is used with the music stream and source quality
			// 0; otherwise the builder with media usage and music content attributes. maxStream
			// caps simultaneous streams; the callers here pass 1.
			return new SoundPool(maxStream, AudioManager.STREAM_MUSIC, 0);
		} else {
			final AudioAttributes audioAttrs = new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_MEDIA)
					.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
					.build();

			return new SoundPool.Builder()
					.setAudioAttributes(audioAttrs)
					.setMaxStreams(maxStream)
					.build();
		}
	}

	/**
	 * Show a dialog telling that there is no next page.<br>
	 * 次のページが無いことを知らせるダイアログを表示する。
	 */
	private void showLastPageDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		// Message and button text are localized through the keys "94" and "183"; the button only
		// closes the dialog.
		dialog.setMessage(localize("94"));
		dialog.setPositiveButton(localize("183"),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// Do nothing here.
					}
				});
		dialog.setCancelable(true);
		AlertDialog ad = dialog.create();
		ad.show();

		((TextView) ad.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
	}

	/**
	 * Sets the title from a resource, replaces the header's right button image with the settings
	 * icon and hides the menu and back buttons on request; INVISIBLE keeps their space in the
	 * header layout.
	 */
	@Override
	protected void setupHeader(int titleResId, boolean menuVisible,
			boolean backVisible, boolean isRetry, int count) {
		TextViewAutoResizeFont titleLabel = (TextViewAutoResizeFont) findViewById(R.id.headerTxtTitle);
		titleLabel.setText(titleResId);

		ImageButtonPlus menuButton = (ImageButtonPlus) findViewById(R.id.headerImgNext);
		menuButton.setImageDrawable(getResources().getDrawable(
				R.drawable.btn_setting));

		if (!menuVisible) {
			menuButton.setVisibility(View.INVISIBLE);
		}

		ImageButtonPlus backButton = (ImageButtonPlus) findViewById(R.id.headerImgBack);
		if (!backVisible) {
			backButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 画面共通の処理を行う。<br>
	 * 各遷移ボタン設定等を行う。
	 *
	 * @param explanation
	 *            explanation image path.<br>
	 *            解説画像ファイル名。
	 * @param audioPath
	 *            audio path.<br>
	 *            再生する音声ファイル名。
	 */
	protected void setup(String explanation, String audioPath, int lessonId) {
		// No listener is passed, so dismissing the answer dialog falls back to hideResultViews.
		setupPattern(explanation, audioPath, lessonId, null);
	}

	/**
	 * 画面共通の処理を行う。<br>
	 * 各遷移ボタン設定等を行う。
	 *
	 * @param explanation
	 *            解説画像ファイル名。
	 * @param audioPath
	 *            再生する音声ファイル名。
	 * @param listener
	 *            回答ダイアログを閉じた時に通知するリスナ。
	 */
	protected void setupPattern(String explanation, String audioPath,
			int lessonId, AnswerResultListener listener) {
		// Must run after setContentView because it looks up footer views; the receivers it
		// registers are unregistered in onDestroy.
		this.explanation = explanation;
		this.audioPath = audioPath;
		this.lessonId = lessonId;
		this.callback = listener;

		// Derives the paired voice by swapping the suffix, e.g. "q12a.mp3" gives "q12i.mp3" and
		// the reverse; replace changes every occurrence, and other names give null. audioPath must
		// not be null.
		if (audioPath.contains("a.mp3")) {
			this.altAudioPath = audioPath.replace("a.mp3", "i.mp3");
		} else if (audioPath.contains("i.mp3")) {
			this.altAudioPath = audioPath.replace("i.mp3", "a.mp3");
		} else {
			this.altAudioPath = null;
		}

		// 選択ボタン
		ImageView nextImg = (ImageView) findViewById(R.id.button_footer_next);
		ImageView prevImg = (ImageView) findViewById(R.id.button_footer_prev);

		// Next gets navigate(1) only while a later row exists; e.g. with 10 rows at position 9, 9
		// > 9 fails and the last-page dialog is shown instead.
		if (TrainingList1Activity.rows.size() - 1 > position) {
			nextImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					navigate(1);
				}
			});
		} else {
			nextImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					showLastPageDialog();
				}
			});
		}

		if (0 < position) {
			prevImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					navigate(-1);
				}
			});
		} else {
			// On the first row prev is disabled instead of wired, so prevEnabled records false.
			prevImg.setEnabled(false);
		}

		this.navigating = false;
		// Taken after wiring; next stays enabled on the last page because it still opens the
		// dialog.
		this.nextEnabled = nextImg.isEnabled();
		this.prevEnabled = prevImg.isEnabled();

		// 判定ボタン制御用レシーバ登録
		LocalBroadcastManager.getInstance(this)
		.registerReceiver(soundReceiver, new IntentFilter(
				"play_sound"));
		// "play_sound" toggles footer buttons around playback and "move_control" toggles the judge
		// button.
		LocalBroadcastManager.getInstance(this)
		.registerReceiver(moveControlReceiver,
				new IntentFilter("move_control"));
	}

	/**
	 * 设置标题内容
	 */
	@Override
	protected void setupHeaderWithTitle(String title, boolean menuVisible,
			boolean backVisible, boolean isTranslation, int backFlag) {
		// Same as setupHeader but with the title given as a string.
		TextViewAutoResizeFont titleLabel = (TextViewAutoResizeFont) findViewById(R.id.headerTxtTitle);
		titleLabel.setText(title);

		ImageButtonPlus menuButton = (ImageButtonPlus) findViewById(R.id.headerImgNext);
		menuButton.setImageDrawable(getResources().getDrawable(
				R.drawable.btn_setting));

		if (!menuVisible) {
			menuButton.setVisibility(View.INVISIBLE);
		}
		ImageButtonPlus backButton = (ImageButtonPlus) findViewById(R.id.headerImgBack);
		if (!backVisible) {
			backButton.setVisibility(View.INVISIBLE);
		}
	}


	/**
	 * Player and pool are created for each result display and released either by SoundLoadListener
	 * 3000 ms after playback starts or in onDestroy.
	 */
	protected MediaPlayer mediaPlayer = null;
	protected View feedbackView = null;
	protected View feedbackViewAlt = null;
	protected SoundPool soundPool = null;

	protected String audioPath = null;
	protected String altAudioPath = null;
	protected String explanation = null;

	private int lessonId;
	/**
	 * -1 means no category; navigate forwards the value as "category_id" and onClickMenu branches
	 * on it.
	 */
	protected long categoryId = -1;

	public abstract void stopVoice();

	protected abstract int getLayoutId();

	/**
	 * Judge the answer.<br>
	 * 判定ボタンのクリックってきた際に呼び出される。
	 *
	 * @param view
	 *            target view.<br>
	 *            クリックされたビュー。
	 */
	public abstract void onClickJudge(View view);

	/**
	 * Clear answer on each sub class.<br>
	 * Undoボタンのクリック時に呼び出される。サブクラス毎の見解のクリアを行う。
	 *
	 * @param view
	 *            target view.<br>
	 *            クリックされたビュー。
	 */
	public abstract void onClickUndo(View view);

	/**
	 * Set true in onPrepareDialog and false by DismissListener when the managed answer dialog
	 * closes.
	 */
	private boolean judged;

	public void setJudged(boolean judged) {
		this.judged = judged;
	}

	@Override
	public boolean getBooleanPref(String key) {
		// Reads the "grammer" preferences; a missing key gives false.
		prefs = getSharedPreferences("grammer", MODE_PRIVATE);
		return prefs.getBoolean(key, false);
	}

	private SharedPreferences prefs;

	/**
	 * Records nothing when the "answer_histry" preference equals "2". Otherwise status is 1 for
	 * correct and 2 for incorrect; a missing memorization row gets a new memorization and a
	 * history row, an existing one has both updated with the new status. historyDb must still be
	 * open, so this cannot follow navigate.
	 */
	protected void saveAnswerHistory(boolean isCorrect) {
		prefs = getSharedPreferences("grammer", MODE_PRIVATE);
		String answerHis = prefs.getString("answer_histry", null);

		if (!"2".equals(answerHis)) {
			GrammarMemorization result =
					this.historyDb.findMemorization(this.lessonId, this.getTrainingId());
			int status = isCorrect ? 1 : 2;

			if (result == null) {
				// Insert new record.
				this.historyDb.insertMemorization(this.lessonId, this.getTrainingId(), status);
				this.historyDb.insertHistory(this.lessonId, this.getTrainingId(), status);
			} else {
				// Update the existing record's status.
				result.setStatus(status);
				this.historyDb.updateMemorization(result);
				this.historyDb.updateHistory(result);
			}
		}
	}

	/**
	 * Cleared by hideResultViews once the result views are put away.
	 */
	public boolean awaitingResult;

	// /////////////////////////////////////////////////
	// Life cycle of activity.
	// /////////////////////////////////////////////////

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Opened with the application context before anything else so subclasses can use it;
		// closed in navigate or onDestroy.
		this.historyDb = new TrainingDatabase2(this.getApplicationContext());

		this.setJapaneseLocale();
		// The locale is set before inflating so the layout's resources resolve in Japanese, and
		// the layout must exist before updatePagingText looks up its view.
		this.setContentView(this.getLayoutId());	// must do before setup.
		// getTrainingId gives -1 when rows is null or the current row is null; the screen then
		// closes without showing paging.
		if (this.getTrainingId() < 0) {
			Logger.log("BasePatternActivity", "lessonId not found.");
			this.finish();
			return;
		}
		this.updatePagingText();						// show paging number.
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
        // Id 10000 builds the managed answer dialog once; onPrepareDialog fills it on every show,
        // and other ids go to the superclass.
        switch (id) {
        case 10000:
            Dialog dialog = new TrainingAnswerDialog(this);
            dialog.setOnDismissListener(new DismissListener(this));
            return dialog;
		}
        return super.onCreateDialog(id, args);
	}

	/**
	 * Holds the activity weakly so the dialog does not keep a destroyed activity reachable; if it
	 * is gone, dismissal does nothing.
	 */
	private static final class DismissListener implements DialogInterface.OnDismissListener {
		private WeakReference<BasePatternActivity> activityRef;

		public DismissListener(BasePatternActivity activity) {
			this.activityRef = new WeakReference<BasePatternActivity>(activity);
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			BasePatternActivity activity = this.activityRef.get();
			if (activity == null) {
				return;
			}
			activity.setJudged(false);
		}
	}

	@Override
	protected void onDestroy() {
		// Releases the database, player and pool, stops feedback animations, drops the listener
		// and unregisters all three receivers.
		if (this.historyDb != null) {
			this.historyDb.close();
		}
		super.onDestroy();
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.setOnPreparedListener(null);
			mediaPlayer.setOnCompletionListener(null);
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
		}
		if (feedbackView != null) {
			feedbackView.clearAnimation();
			feedbackView = null;
		}

		if (feedbackViewAlt != null) {
			feedbackViewAlt.clearAnimation();
			feedbackViewAlt = null;
		}

		callback = null;

		LocalBroadcastManager.getInstance(this)
		.unregisterReceiver(this.stopReceiver);
		LocalBroadcastManager.getInstance(this)
		.unregisterReceiver(this.soundReceiver);
		LocalBroadcastManager.getInstance(this)
		.unregisterReceiver(moveControlReceiver);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		// Only the answer dialog is touched: it is marked judged and filled like showResultDialog,
		// but with the language taken from isJapanese(). args must contain "isCorrect".
		if (dialog instanceof TrainingAnswerDialog) {
			this.setJudged(true);
			TrainingAnswerDialog tad = (TrainingAnswerDialog) dialog;
			boolean isCorrect = args.getBoolean("isCorrect");
			tad.setJapanese(this.isJapanese());
			tad.setCorrectAnswer(isCorrect);
			tad.setVoiceName(this.audioPath);
			tad.setSecondVoiceName(this.altAudioPath);
			tad.setImageName(this.explanation);
		}
		super.onPrepareDialog(id, dialog, args);
	}

	public int getTrainingId() {
		if (TrainingList1Activity.rows == null) {
			return -1;
		}

		// A null entry yields -1, which onCreate treats as "finish the screen".
		if (TrainingList1Activity.rows.get(position) != null) {
			return TrainingList1Activity.rows.get(position).getTrainingId();
		} else {
			return -1;
		}
	}

	/**
	 * Set locale to Japanese.<br>
	 * ローカルを日本語に設定する。
	 */
	protected void setJapaneseLocale() {
		// Changes the JVM default locale and the base context's resources; the fresh Configuration
		// carries only the locale.
		Locale jaLocale = Locale.JAPANESE;
		Locale.setDefault(jaLocale);

		Configuration config = new Configuration();
		config.locale = jaLocale;
		getBaseContext().getResources().updateConfiguration(config, null);
	}

	/**
	 * Update paging number text.<br>
	 * ページ番号を表すテキストを更新する。
	 */
	@SuppressLint("DefaultLocale")
	protected void updatePagingText() {
		// Shows a one-based page over the row count, e.g. position 0 with 12 rows gives "1/12".
		String paging = String.format("%d/%d",
				position + 1, TrainingList1Activity.rows.size());

		TextView txtPaging = (TextView) this.findViewById(R.id.text_paging);
		txtPaging.setText(paging);
	}

	public boolean isJudged() {
		return judged;
	}

	@Override
	public void onClickBack(View v) {

		Intent intent = new Intent(this, TrainingList1Activity.class);
		// CLEAR_TOP removes the screens above an existing list screen so back returns to it
		// instead of stacking a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);

		finish();
	}

	@Override
	public void onClickMenu(View v) {

		// With no category the static TrainingList1Activity.resultCode is set to -1, otherwise
		// QuestionSelectionListActivity.lastResultCode; both branches return RESULT_OK and close
		// the screen.
		if(categoryId == -1){
			Intent mIntent = new Intent(
					getApplicationContext(),
					GrammarSelectionActivity.class);
			setResult(RESULT_OK);
			TrainingList1Activity.resultCode = -1;
		} else {
			Intent mIntent = new Intent(

					);
			mIntent.putExtra("category_id", categoryId);
			setResult(RESULT_OK);
			QuestionSelectionListActivity.lastResultCode = -1;
		}

		finish();
	}

	/**
	 * Once loading succeeds (status 0) the sample plays once at full volume, priority 1, no loop,
	 * normal rate; a failed load plays nothing and leaves release to onDestroy.
	 */
	protected class SoundLoadListener implements SoundPool.OnLoadCompleteListener {

		@Override
		public void onLoadComplete(final SoundPool soundPool, final int sampleId, int status) {
			if (status == 0) {
				soundPool.play(sampleId, 1f, 1f, 1, 0, 1f);
				// After 3000 ms the pool is released, and the player too while mediaPlayer is
				// still non-null.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						soundPool.release();
						if (mediaPlayer != null) {
							mediaPlayer.stop();
							mediaPlayer.setOnPreparedListener(null);
							mediaPlayer.setOnCompletionListener(null);
							mediaPlayer.release();
							mediaPlayer = null;
						}
					}
				}, 3000);
			}
		}
	}


	/**
	 * Set by setupPattern and cleared in onDestroy; null means dismissal falls back to
	 * hideResultViews.
	 */
	private AnswerResultListener callback;

	/**
	 * Loads the correct-answer sound into a one-stream pool, and playback starts in
	 * SoundLoadListener. It then shows the correct frame, hides the others and the answer area,
	 * and disables judging. The ask button opens the answer dialog with isCorrect true once
	 * allowClick passes and the voice is stopped.
	 */
	protected void showCorrectResult() {
		soundPool = this.createSoundPool(1);
		soundPool.setOnLoadCompleteListener(new SoundLoadListener());
		soundPool.load(getApplicationContext(), R.raw.se_ok, 1);

		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.start();

		View resultFrameLayout = findViewById(R.id.resultFrameLayout);
		resultFrameLayout.setVisibility(View.VISIBLE);
		findViewById(R.id.resultNGFrameLayout).setVisibility(View.INVISIBLE);
		findViewById(R.id.soundFrameLayout).setVisibility(View.INVISIBLE);
		findViewById(R.id.layout_training_answer_parent).setVisibility(View.INVISIBLE);

		TextView txt = (TextView) findViewById(R.id.txt_answer_dialog_ask);
		SharedPreferences prefs = getSharedPreferences("grammer", MODE_PRIVATE);
		String lang = prefs.getString("select_lang", LocaleProvider.getLocale().getLanguage());
		// Text key "95" is localized in the saved language, or in the current locale's language.
		txt.setText(LocalizationManager.getInstance(this).localize("95", lang));
		((ImageView) findViewById(R.id.button_footer_judge)).setEnabled(false);
		((FrameButtonPlus) resultFrameLayout.findViewById(R.id.btn_answer_dialog_ask))
		.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(!allowClick()) return;
				stopVoice();
				Bundle bundle = new Bundle();
				bundle.putBoolean("isCorrect", true);
				showResultDialog(bundle);
			}
		});
	}

	/**
	 * Mirrors showCorrectResult with the buzzer sound, the incorrect frame and text key "96", and
	 * its button opens the dialog with isCorrect false.
	 */
	protected void showIncorrectResult() {
		soundPool = this.createSoundPool(1);
		soundPool.setOnLoadCompleteListener(new SoundLoadListener());
		soundPool.load(getApplicationContext(), R.raw.se_buuu, 1);

		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.start();

		findViewById(R.id.resultFrameLayout).setVisibility(View.INVISIBLE);
		findViewById(R.id.resultNGFrameLayout).setVisibility(View.VISIBLE);
		findViewById(R.id.soundFrameLayout).setVisibility(View.INVISIBLE);
		findViewById(R.id.layout_training_answer_parent).setVisibility(View.INVISIBLE);

		TextView txt = (TextView) findViewById(R.id.txt_answer_dialog_incorrect_hyouji);
		LocalizationManager loc = LocalizationManager.getInstance(this);
		SharedPreferences prefs = getSharedPreferences("grammer", MODE_PRIVATE);
		String lang = prefs.getString("select_lang", LocaleProvider.getLocale().getLanguage());
		txt.setText(loc.localize("96", lang));

		final ImageView img = (ImageView) findViewById(R.id.img_answer_dialog_incorrect_kotoba);
		final TextView txt2 = (TextView) findViewById(R.id.txt_answer_dialog_incorrect_kotoba);

		((ImageView) findViewById(R.id.button_footer_judge)).setEnabled(false);

		// For a class id containing "jlpt" the image is hidden and the second text is left as it
		// is. Otherwise Japanese shows the image and hides the text, and other languages show text
		// key "97" instead.
		if (Preferences.getString("SELECT_CLASS_CLASS_ID", "").contains("jlpt")){
			img.setVisibility(View.GONE);
		}
		else if ("ja".equals(lang)) {
			img.setVisibility(View.VISIBLE);
			txt2.setVisibility(View.GONE);
		} else {
			img.setVisibility(View.GONE);
			txt2.setVisibility(View.VISIBLE);
			txt2.setText(loc.localize("97", lang));
		}

		((FrameButtonPlus) findViewById(R.id.btn_answer_dialog_incorrect_hyouji))
		.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(!allowClick()) return;
				stopVoice();
				Bundle bundle = new Bundle();
				bundle.putBoolean("isCorrect", false);
				showResultDialog(bundle);
			}
		});
	}

	/**
	 * Restores the answer area and broadcasts isMove true so moveControlReceiver re-enables the
	 * judge button.
	 */
	protected void hideResultViews() {
		findViewById(R.id.resultFrameLayout).setVisibility(View.INVISIBLE);
		findViewById(R.id.resultNGFrameLayout).setVisibility(View.INVISIBLE);
		findViewById(R.id.soundFrameLayout).setVisibility(View.INVISIBLE);
		findViewById(R.id.layout_training_answer_parent).setVisibility(View.VISIBLE);

		Intent intent = new Intent("move_control");
		intent.putExtra("isMove", true);
		LocalBroadcastManager.getInstance(this)
		.sendBroadcast(intent);

		awaitingResult = false;
	}

	/**
	 * Like hideResultViews, but it also broadcasts isPlaySound false so the footer returns to its
	 * snapshot state, and it leaves awaitingResult as it is.
	 */
	protected void resetResultViews() {
		findViewById(R.id.resultFrameLayout).setVisibility(View.INVISIBLE);
		findViewById(R.id.resultNGFrameLayout).setVisibility(View.INVISIBLE);
		findViewById(R.id.soundFrameLayout).setVisibility(View.INVISIBLE);
		findViewById(R.id.layout_training_answer_parent).setVisibility(View.VISIBLE);

		Intent intent = new Intent("move_control");
		intent.putExtra("isMove", true);
		LocalBroadcastManager.getInstance(this)
		.sendBroadcast(intent);

		intent = new Intent("play_sound");
		intent.putExtra("isPlaySound", false);
		LocalBroadcastManager.getInstance(this)
		.sendBroadcast(intent);
	}


	private BroadcastReceiver moveControlReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra counts as true, enabling judging.
			boolean isMove = intent.getBooleanExtra("isMove", true);

			ImageButtonPlus judgeButton = (ImageButtonPlus) findViewById(R.id.button_footer_judge);
			judgeButton.setEnabled(isMove);
		}
	};

	private BroadcastReceiver soundReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean isPlaySound = intent.getBooleanExtra("isPlaySound", false);

			ImageView nextButton = (ImageView) findViewById(R.id.button_footer_next);
			ImageView resetButton = (ImageView) findViewById(R.id.button_footer_undo);
			ImageView judgeButton = (ImageView) findViewById(R.id.button_footer_judge);
			ImageView prevButton = (ImageView) findViewById(R.id.button_footer_prev);
			View resultFrame = findViewById(R.id.resultFrameLayout);

			if (isPlaySound) {
				nextButton.setEnabled(false);
				prevButton.setEnabled(false);
			} else {
				nextButton.setEnabled(nextEnabled);
				prevButton.setEnabled(prevEnabled);
			}
			resetButton.setEnabled(!isPlaySound);
			// Judging stays disabled while the correct frame is visible; e.g. isPlaySound false
			// with that frame shown still gives false.
			judgeButton.setEnabled(resultFrame.getVisibility() != View.VISIBLE ? !isPlaySound : false);
			Logger.log("isPlaySound : " + isPlaySound);
		}
	};


	private BroadcastReceiver stopReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Toggles clickability rather than the enabled state; a missing extra counts as stop,
			// making all four buttons unclickable.
			boolean isStop = intent.getBooleanExtra("isStop", true);

			ImageView img1 = (ImageView) findViewById(R.id.button_footer_next);
			ImageView img2 = (ImageView) findViewById(R.id.button_footer_undo);
			ImageView img3 = (ImageView) findViewById(R.id.button_footer_judge);
			ImageView img4 = (ImageView) findViewById(R.id.button_footer_prev);

			img4.setClickable(!isStop);

			img1.setClickable(!isStop);
			img2.setClickable(!isStop);
			img3.setClickable(!isStop);
		}
	};

	protected int getScreenWidth() {
		return getWindowManager().getDefaultDisplay().getWidth();
	}

	/**
	 * Null after navigate has closed it.
	 */
	private TrainingDatabase2 historyDb;

}
