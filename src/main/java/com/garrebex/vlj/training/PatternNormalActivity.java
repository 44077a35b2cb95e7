/*
 * Runs one normal training question: it loads the record from the training database, shows the
 * question image, up to four HTML choices in WebViews, one or two answer slots, and optional voice
 * or movie playback. The user picks a slot and then taps a choice, which is animated into that
 * slot. choiceViewsByNo records which choice sits in which slot, and originalBounds holds each
 * choice's first laid-out position so it can be sent back. Judging compares either the chosen slot
 * number (one correct choice) or the slot-to-choice-id map against the quiz, then hands the
 * verdict to the base class. After a wrong answer, onAnswerResult snaps placed choices back into
 * their slots and refocuses; the voice player is created lazily and released on completion or
 * stop, while the movie player lives from setupMedia until onDestroy.
 */
package com.garrebex.vlj.training;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrebex.vlj_common.util.Logger;
import com.garrebex.vlj_common.util.Preferences;
import com.garrebex.vlj_common.view.ImageButtonPlus;
import com.garrebex.vlj_g_b1.QuestionSelectionListActivity;
import com.garrebex.vlj_g_b1.TopActivity;
import com.garrebex.vlj_g_b1.TrainingList1Activity;
import com.garrebex.vlj_g_b1.training.database.TrainingDatabase;
import com.garrebex.vlj_g_b1.training.database.TrainingNormalChoice;
import com.garrebex.vlj_g_b1.training.database.TrainingRecord;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.nttls.vlj.g.b2.R;

/**
 * 通常演習の処理.
 */
public class PatternNormalActivity extends BasePatternActivity implements AnswerResultListener {
	/** サウンド再生. */
	private MediaPlayer voicePlayer;

	/**
	 * Created only when the quiz has a movie. It is released in onDestroy().
	 */
	private MediaPlayer moviePlayer;
	
	/** サウンドロード完了. */
	private boolean voicePrepared = false;
	
	/** 模範解答. */
	private TrainingQuiz quiz;
	
	/** 選択肢の元の位置を保存済みかどうか. */
	private boolean choiceBoundsSaved = false;
	
	/** 解答欄の番号ごとの選択肢のView. */
	@SuppressLint("UseSparseArrays")
	private Map<Integer, View> choiceViewsByNo = new HashMap<Integer, View>();
	
	/** 選択肢の元のレイアウト. */
	private Map<View, int[]> originalBounds = new HashMap<View, int[]>();

	/** 解答欄. */
	private View answerView1;
	/**
	 * Both answer views are the slot images (img_answer_1 and img_answer_2, tagged 3 and 4 in
	 * setupQuestions); getAnswerView maps slot number 1 or 2 to them, while chosenView holds their
	 * parent layout instead.
	 */
	private View answerView2;

	/** 現在選択中の解答欄. */
	private View chosenView;

	/** 単一選択かどうか. */
	private static boolean isSingleChoice;

	/** 単一選択の場合の正解番号. */
	private int correctChoiceNo = 0;
	
	/** 選択肢を元に戻す処理を実行しているかどうか. */
	private boolean isReverting;

	/** 最後に選択された解答欄の番号と選択肢. */
	public static int selectedAnswerNo;
	/**
	 * Written by ChoiceClickListener when an unplaced choice is tapped; selectedChoiceView is
	 * cleared again at the end of the revert block in onAnswerResult. Both are static, so every
	 * instance of this activity shares them.
	 */
	public static View selectedChoiceView;
	
	/**
	 * A correct result clears the board for a fresh attempt through resetAnswerState; an incorrect
	 * one goes through onAnswerResult, which keeps placed choices in their slots and restores
	 * focus.
	 */
	@Override
	public void onResultDialogClosed(boolean isCorrect) {
		if (isCorrect) {
			// 取り消しを実行
			resetAnswerState();
		} else {
			onAnswerResult();
		}
	}

	/**
	 * Acts only once the voice has been prepared: a playing voice is stopped, then
	 * resetVoicePlayback releases the player and returns the play, replay and pause buttons to
	 * their idle state. Before preparation nothing is touched.
	 */
	@Override
	public void stopVoice() {
		// オーディオの再生ボタンがクリックされていたときは、元に戻す
		if (voicePrepared) {
			if (voicePlayer != null && voicePlayer.isPlaying()) {
				voicePlayer.stop();
			}
			resetVoicePlayback();
			voicePlayer = null;
		}
	}

	/** 選択肢の元の位置を保存. */
	private void saveChoiceBounds() {
		// Called from BoundsCaptureListener on each global layout pass; the flag keeps only the
		// first capture, because later passes can see choices already moved into slots by
		// layout(). onCreate clears the flag so a new activity captures again.
		if (choiceBoundsSaved) {
			return;
		}

		for (View choiceView : getChoiceViews()) {
			originalBounds.put(choiceView, captureBounds(choiceView));
		}

		choiceBoundsSaved = true;
	}

	/**
	 * 選択肢を見えなくする.
	 */
	private void hideChoices() {
		// Only visibility changes; tags, loaded HTML and stored bounds are left as they were.
		for (View choiceView : getChoiceViews()) {
			choiceView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 解答判定.
	 */
	private void judgeAnswer() {
		// 判定ボタンの点滅をやめる
		stopJudgeButtonBlink();
		
		// In single-choice mode setupQuestions found exactly one correct choice, which is why only
		// index 0 is read below.
		TrainingNormalChoice[] choices = quiz.getCorrectChoices(); // 模範解答

		boolean isCorrect = false;
		if (isSingleChoice) {
			// 単一選択ならば選択中の解答欄をみる
			View chosenView = getChosenView();
			if (chosenView != null) {
				// The chosen view is the parent layout of the tapped slot image. Its tag must be
				// the Integer 1 or 2 set in setupQuestions(). It is compared with the slot
				// number of the single correct choice.
				isCorrect = choices[0].getAnswerNo() == (Integer)getChosenView().getTag();
				Logger.debug("test : " + choices[0].getAnswerNo() + "  test2 : " + getChosenView().getTag());
			}
		} else {
			// Multi-slot answers are judged only when every required slot is filled; with fewer
			// placed choices isCorrect stays false. chosenNos maps slot number to the choice id
			// tag set in setupChoices, e.g. choice id 7 in slot 1 and id 3 in slot 2 gives {1=7,
			// 2=3} for quiz.isCorrect.
			if (quiz.getAnswerCount() == choiceViewsByNo.size()) {
				Map<Integer, Integer> chosenNos = new HashMap<Integer, Integer>();
				for (Map.Entry<Integer, View> entry : choiceViewsByNo.entrySet()) {
					chosenNos.put(entry.getKey(), (Integer) entry.getValue().getTag());
				}

				isCorrect = quiz.isCorrect(chosenNos);
			}
		}

		Logger.info("judgeAnswer");
		
		// Set on every judgement, correct or not, before the result is shown.
		awaitingResult = true;

		if (isCorrect) {
			showCorrectResult();
		} else {
			showIncorrectResult();
		}
		
		// The attempt is recorded after the result is shown, with the same verdict.
		saveAnswerHistory(isCorrect);
	}

	/**
	 * 通常演習の状態をリセット.
	 */
	private void resetAnswerState() {
		// Clears the selection and the slot map, then puts each choice straight back at its
		// captured bounds with layout(), without animation. Choices whose bounds were never
		// captured stay where they are.
		Logger.info("resetChoiceAndAnswerState");

		// 選択肢と解答を元に戻す
		if (chosenView != null) {
			chosenView.clearFocus();
			chosenView.setSelected(false);
			chosenView = null;
		}
		choiceViewsByNo.clear();

		if (originalBounds != null) {
			for (View choiceView : getChoiceViews()) {
				if (choiceView == null) {
					continue;
				}
	
				int[] bounds = originalBounds.get(choiceView);
				if (bounds != null) {
					choiceView.layout(bounds[0], bounds[1], bounds[2], bounds[3]);
				}
			}
		}
		
		// 判定ボタンの点滅終了
		stopJudgeButtonBlink();
		resetResultViews();
	}

	/**
	 * 解答レイアウトを表示. 単一選択の場合は選択肢2の領域を隠す.
	 */
	private void showAnswerLayouts() {
		// Both slot layouts are made visible first, so a slot 2 hidden for a previous question
		// comes back; a quiz with at most one answer then hides slot 2 again. INVISIBLE keeps its
		// space in the layout, and onClickUndo reads this visibility.
		View answerLayout1 = findViewById(R.id.layout_answer_1);
		View answerLayout2 = findViewById(R.id.layout_answer_2);

		// 一旦、全て表示
		answerLayout1.setVisibility(View.VISIBLE);
		answerLayout2.setVisibility(View.VISIBLE);

		if (quiz.getAnswerCount() <= 1) {
			// 単一選択ならば選択肢2の領域を隠す
			answerLayout2.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * 判定ボタンを点滅させる.
	 */
	private void blinkJudgeButton() {
		// Runs until stopJudgeButtonBlink clears it; started when the last slot is filled or, in
		// single-choice mode, when a slot is touched.
		ImageButtonPlus buttonJudge = (ImageButtonPlus) findViewById(R.id.button_footer_judge);
		// 透明度をアニメーション
		AlphaAnimation anim = new AlphaAnimation(1f, 0f);
		anim.setDuration(1000); // 1サイクルの時間
		anim.setInterpolator(new CycleInterpolator(1)); // 変化方法（CycleInterpolatorは0<->1<->0と変化する）
		anim.setRepeatCount(Animation.INFINITE); // 繰り返し

		buttonJudge.startAnimation(anim);
	}

	/** 判定ボタンの点滅をやめる. */
	private void stopJudgeButtonBlink() {
		ImageButtonPlus buttonJudge = (ImageButtonPlus) findViewById(R.id.button_footer_judge);
		buttonJudge.clearAnimation();
	}

	/**
	 * Records that a choice now sits in slot no; an existing entry for that slot is replaced.
	 */
	private void putChoiceView(int no, View choiceView) {
		choiceViewsByNo.put(no, choiceView);
	}

	/** 選択中の解答欄を返す. */
	private View getChosenView() {
		return chosenView;
	}

	/** 選択中の解答欄を設定する. */
	private void setChosenView(View view) {
		chosenView = view;
	}

	/** 解答欄の番号に置かれた選択肢を返す. */
	private View getChoiceView(int no) {
		return choiceViewsByNo.get(no);
	}

	/**
	 * 選択肢が置かれている解答欄の番号を返す.
	 * 
	 * @return 解答欄の番号. どの解答欄にも置かれていない場合は0
	 */
	private int findChoiceNo(View choiceView) {
		// Identity search over the placed choices; 0 doubles as not placed, which works because
		// slot numbers start at 1.
		for (Integer no : choiceViewsByNo.keySet()) {
			if (choiceView == choiceViewsByNo.get(no)) {
				return no;
			}
		}
		return 0;
	}

	/** 選択肢のViewを返す. */
	private View[] getChoiceViews() {
		// A fresh array on each call, in frame order 1 to 4; index i here matches WebView index i
		// in setupChoices.
		return new View[] {
			findViewById(R.id.layout_choice_1),
			findViewById(R.id.layout_choice_2),
			findViewById(R.id.layout_choice_3),
			findViewById(R.id.layout_choice_4),
		};
	}

	/**
	 * Views still animating are skipped, so a second tap cannot stack another move. Offsets are
	 * relative to the current position: a choice at (40, 600) sent to a slot at (200, 120)
	 * animates by (160, -480). The final x and y also go to WaveLayoutListener.
	 */
	private void moveChoice(View choiceView, int x, int y) {
		if (choiceView.getAnimation() != null) {
			Logger.debug("ignore moveChoice.");
			return;
		}
		
		int left = choiceView.getLeft();
		int top = choiceView.getTop();
		Logger.debug(String.format("moveChoice: fromX = %d, toX = %d, fromY = %d, toY = %d", left, x, top, y));

		TranslateAnimation translateAnim = new TranslateAnimation(0, x - left, 0, y - top);
		translateAnim.setAnimationListener(new WaveLayoutListener(choiceView, x, y));

		// This branch is taken only inside onAnswerResult(). A null animation also keeps the
		// getAnimation() checks from treating the view as busy.
		if (isReverting) {
			choiceView.layout(x, y, x + choiceView.getWidth(), y + choiceView.getHeight());
			choiceView.setAnimation(null);
		} else {
			// アニメーションの所要時間をミリ秒で指定
			translateAnim.setDuration(250);

			// 1px分ずらしてからアニメーションを開始する
			choiceView.layout(choiceView.getLeft(), choiceView.getTop() + 1,
					choiceView.getLeft() + choiceView.getWidth(), choiceView.getTop() + 1 + choiceView.getHeight());
			choiceView.startAnimation(translateAnim);
		}
	}

	/**
	 * 選択肢へのHTML適用.
	 * 
	 * @param choiceHtmlView 選択肢のWebView
	 * @param html HTML文字列
	 */
	private void loadChoiceHtml(WebView choiceHtmlView, String html) {
		// The template is filled first, then loaded with the asset folder as base URL below
		// Honeycomb and a null base URL on newer versions.
		html = buildChoiceHtml(html);

		final String baseUrl = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? "file:///android_asset/" : null;

		choiceHtmlView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
		// WebViewの背景透過
		choiceHtmlView.setBackgroundColor(Color.TRANSPARENT);
		// 長押しを無効化
		choiceHtmlView.setOnLongClickListener(new ConsumeLongClickListener());
		// 親要素へのクリックイベント通知を有効化
		choiceHtmlView.setOnTouchListener(new ForwardClickListener());
		
		// getDimension returns pixels as a float and the cast truncates, e.g. 18.7 becomes 18.
		float fontsize = getResources().getDimension(R.dimen.html_font_size);
		choiceHtmlView.getSettings().setDefaultFontSize((int) fontsize);
	}

	/**
	 * 選択肢の設定.
	 * 
	 * @param trainings 問題データ
	 */
	private void setupChoices(TrainingRecord trainings) {
		// All or nothing: if any choice has empty text, all four choice frames are hidden and no
		// HTML is loaded.
		TrainingNormalChoice[] choices = trainings.getChoices();

		for (TrainingNormalChoice choice : choices) {
			if (TextUtils.isEmpty(choice.getText())) {
				hideChoices();
				return;
			}
		}

		// Choices keep their stored order: frame i shows choice i, and its tag becomes the choice
		// id that judgeAnswer and selectChoice read back.
		List<Integer> choiceIds = new ArrayList<Integer>();
		for (int i = 0; i < trainings.getChoices().length; i++) {
			choiceIds.add(i);
		}

		WebView[] choiceHtmlViews = new WebView[] {
			(WebView) findViewById(R.id.web_choice_1),
			(WebView) findViewById(R.id.web_choice_2),
			(WebView) findViewById(R.id.web_choice_3),
			(WebView) findViewById(R.id.web_choice_4),
		};

		// choiceViewsは表示するものだけ表示
		hideChoices();

		View[] choiceViews = getChoiceViews();
		for (int i = 0; i < choiceIds.size(); i++) {
			int id = choiceIds.get(i);

			TrainingNormalChoice choice = trainings.getChoices()[id];

			loadChoiceHtml(choiceHtmlViews[i], choice.getText());

			View choiceView = choiceViews[i];
			choiceView.setTag(choice.getId());
			choiceView.setVisibility(View.VISIBLE);
		}

		// Frames past the last choice still get placeholder HTML and stay invisible, so all four
		// WebViews hold a page.
		if (choiceIds.size() < 4) {
			for (int i = choiceIds.size(); i < 4; i++) {
				loadChoiceHtml(choiceHtmlViews[i], "test");
				choiceViews[i].setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * 音声ファイルを読み込んで再生する. 読み込み済みの場合は再生を再開する.
	 */
	private void playVoice(String voiceFileName) {
		// With a player already present (paused earlier), the call only resumes it and swaps the
		// replay button for pause. Otherwise a new player is built with the prepared and
		// completion listeners and fed the file under getFilesDir()/sounds.
		if (voicePlayer == null) {
			voicePlayer = new MediaPlayer();
			voicePlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			voicePlayer.setOnPreparedListener(new VoicePreparedListener());
			voicePlayer.setOnCompletionListener(new VoiceCompletionListener());
		} else {
			voicePlayer.start();
			ImageButtonPlus replay = (ImageButtonPlus) findViewById(R.id.replayImageView);
			replay.setVisibility(View.GONE);
			replay.setEnabled(true);
			
			ImageButtonPlus pauseImage = (ImageButtonPlus) findViewById(R.id.pauseImageView);
			pauseImage.setVisibility(View.VISIBLE);
			pauseImage.setEnabled(true);
			return;
		}

		if (voiceFileName == null) {
			Logger.warn("voice filename is null.");
			return;
		}

		FileInputStream fisVoice = null;
		try {
			// prepare() runs synchronously on the calling thread, so start() follows at once; the
			// stream is closed in finally after the player has taken its descriptor.
			fisVoice = new FileInputStream(new File(getFilesDir(), "sounds/" + voiceFileName).getAbsolutePath());
			FileDescriptor fd = fisVoice.getFD();
			// 音声ファイルをセット
			voicePlayer.setDataSource(fd);
			voicePlayer.prepare();
			voicePlayer.start();

			Logger.info("voice filename = " + voiceFileName);
		} catch (IllegalArgumentException e) {
			Logger.error("failed load voice file. file = " + voiceFileName, e);
		} catch (IllegalStateException e) {
			Logger.error("failed load voice file. file = " + voiceFileName, e);
		} catch (IOException e) {
			Logger.error("failed load voice file. file = " + voiceFileName, e);
		} finally {
			if (fisVoice != null) {
				try {
					fisVoice.close();
				} catch (IOException e) {
					Logger.error("failed load voice file. file = " + voiceFileName, e);
				}
			}
		}
	}

	/**
	 * 解答欄から選択肢を外す.
	 * 
	 * @param selectedChoiceNo 解答欄の番号
	 */
	private void removeChoiceView(int selectedChoiceNo) {
		// Frees the slot so selectChoice can place another choice there and judgeAnswer counts one
		// fewer placed choice.
		choiceViewsByNo.remove(selectedChoiceNo);
	}

	/** メディア設定初期化. */
	@SuppressLint("WorldWriteableFiles")
	private void setupMedia(final TrainingRecord trainings) throws IOException {
		// Picks one media mode from the record: promo builds show neither area; a sound file shows
		// the play layout and wires play, pause and replay; no sound and no movie hides only the
		// replay button; a movie prepares moviePlayer and shows the movie layer.
		final LinearLayout playLinearLayout = (LinearLayout) findViewById(R.id.playLinearLayout);
		final FrameLayout movieLayer = (FrameLayout) findViewById(R.id.movieLayer);

		if(TopActivity.isPromo) {
			movieLayer.setVisibility(View.GONE);
			playLinearLayout.setVisibility(View.GONE);
		} else {
			if (!TextUtils.isEmpty(trainings.getSoundFile())) {
				// サウンドコンテンツがある場合
				movieLayer.setVisibility(View.GONE);
				playLinearLayout.setVisibility(View.VISIBLE);

				// Replay starts hidden and pause invisible; VoicePreparedListener, the pause click
				// and onStop switch them later.
				final ImageButtonPlus replayButton = (ImageButtonPlus) findViewById(R.id.replayImageView);
				replayButton.setVisibility(View.GONE);
				replayButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						replayButton.setVisibility(View.GONE);
						replayButton.setEnabled(false);

						playVoice(trainings.getSoundFile());
					}
				});

				final ImageButtonPlus pauseButton = (ImageButtonPlus) findViewById(R.id.pauseImageView);
				pauseButton.setVisibility(View.INVISIBLE);
				pauseButton.setOnClickListener(new View.OnClickListener()
				{

				    @Override
					public void onClick(View v) {
				    	// Pausing is allowed only once the voice has been prepared. The player is
				    	// kept, so replay resumes through playVoice().
				    	if(voicePrepared && voicePlayer != null ) {
				    		voicePlayer.pause();
				    		pauseButton.setVisibility(View.INVISIBLE);
				    		
				    		ImageButtonPlus replay = (ImageButtonPlus) findViewById(R.id.replayImageView);
				    		replay.setVisibility(View.VISIBLE);
				    		replay.setEnabled(true);
				    	}
					}
				});
				// メディアレイヤーのクリックイベント
				playLinearLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The play layout serves only the first playback; resetVoicePlayback and
						// onStop keep it hidden and show the replay button instead.
						playLinearLayout.setVisibility(View.GONE);
						playVoice(trainings.getSoundFile());
					}
				});

				// メディアボタンのクリックイベント
				ImageButtonPlus replayImage = (ImageButtonPlus) findViewById(R.id.playImageView);
				replayImage.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						playLinearLayout.setVisibility(View.GONE);
						playVoice(trainings.getSoundFile());
					}
				});
			} else if (TextUtils.isEmpty(trainings.getSoundFile()) && TextUtils.isEmpty(trainings.getMovieFile())) {
				// 音声ファイルも動画ファイルも無い場合は再生ボタンを隠す
				ImageButtonPlus replayImage = (ImageButtonPlus) findViewById(R.id.replayImageView);
				replayImage.setVisibility(View.GONE);
			} else if (!TextUtils.isEmpty(trainings.getMovieFile())) {
				
				FileInputStream fisMovie = null;
	
				try {
					final ImageButtonPlus movieButton = (ImageButtonPlus) findViewById(R.id.playVideoImage);
					SurfaceView surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
	
					playLinearLayout.setVisibility(View.GONE);
	
					// The movie comes from getFilesDir()/movies; any failure from here to
					// prepare() is caught and logged, and the movie layer is then not made
					// visible.
					fisMovie = new FileInputStream(new File(getFilesDir(), "movies/" + trainings.getMovieFile()).getAbsolutePath());
					FileDescriptor fd = fisMovie.getFD();
					moviePlayer = new MediaPlayer();
					
					// surfaceViewの初期化
					SurfaceHolder sh = surfaceView.getHolder();
					sh.setKeepScreenOn(true);
					sh.addCallback(new SurfaceHolder.Callback() {
						
						@Override
						public void surfaceDestroyed(SurfaceHolder holder) {
							// When the surface goes away, the movie player lets go of it; the
							// player itself is released in onDestroy().
							if(moviePlayer != null) {
								moviePlayer.setDisplay(null);
							}
						}
						
						@Override
						public void surfaceCreated(SurfaceHolder holder) {
							// Attaches the new surface so the player has somewhere to draw.
							moviePlayer.setDisplay(holder);
						}
						
						@Override
						public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
						}
					});
	
					moviePlayer.setDataSource(fd);
					moviePlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
	
						@Override
						public void onPrepared(MediaPlayer mp) {
							movieButton.setEnabled(true);
						}
					});
					moviePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	
						@Override
						public void onCompletion(MediaPlayer mp) {
							// Rewinds to the start and brings the play button back, so the movie
							// can be played again from the beginning.
							mp.seekTo(0);
							movieButton.setVisibility(View.VISIBLE);
						}
					});
					
					moviePlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
						@Override
						public boolean onError(MediaPlayer mp, int what, int extra) {
							// Hides both media areas; returning false makes MediaPlayer also call
							// the completion listener, which rewinds and shows the play button.
							movieLayer.setVisibility(View.GONE);
							playLinearLayout.setVisibility(View.GONE);
							return false;
						}
					});
					movieButton.setOnClickListener(new View.OnClickListener() {
	
						@Override
						public void onClick(View v) {
							moviePlayer.start();
							movieButton.setVisibility(View.GONE);
						}
					});
	
					moviePlayer.prepare();
					movieButton.setEnabled(false);
					movieLayer.setVisibility(View.VISIBLE);
					
				} catch (Exception e) {
					Logger.error(PatternNormalActivity.class.getSimpleName() + "#setupQuestions", e);
				} finally {
					if (fisMovie != null) {
						// close() can throw here; that IOException leaves setupMedia and is caught
						// and logged in setupQuestions.
						fisMovie.close();
					}
				}
			} else {
				movieLayer.setVisibility(View.GONE);
				playLinearLayout.setVisibility(View.GONE);
			}
		}
	}

	/*------------------------------------------------------------------------
	 * View
	 *------------------------------------------------------------------------*/

	/**
	 * 番号に対応する解答欄を返す.
	 * 
	 * @param answerNo 解答欄の番号 (1 or 2)
	 * @return 解答欄. 該当しない場合はnull
	 */
	protected View getAnswerView(int answerNo) {
		// Slot 1 gives answerView1, slot 2 gives answerView2, any other number gives null.
		return answerNo != 1 ? answerNo != 2 ? null : answerView2 : answerView1;
	}

	/** 解答欄にフォーカスし、選択中にする. */
	protected void focusAnswer(View answerView) {
		// Focus goes to the slot image, but the chosen view becomes its parent layout, whose tag
		// (1 or 2) is the slot number read by judgeAnswer, selectChoice and onAnswerResult.
		answerView.requestFocus();
		setChosenView((View) answerView.getParent());
	}

	/** もう一方の解答欄を返す. */
	protected View getOtherAnswerView(View answerView) {
		// Any view other than answerView1, including null, yields answerView1.
		View first = answerView1;
		if (answerView == first) {
			return answerView2;
		}
		return first;
	}

	/**
	 * The voice is stopped the same way as in stopVoice; judgeAnswer is then skipped while the
	 * base class reports the answer as judged.
	 */
	@Override
	public void onClickJudge(View view) {
		// 再生ボタンの状態を戻す
		if (voicePrepared) {
			if (voicePlayer != null && voicePlayer.isPlaying()) {
				voicePlayer.stop();
			}
			resetVoicePlayback();
			voicePlayer = null;
		}
		
		if (!isJudged()) {
			judgeAnswer();
		}
	}

	/**
	 * Has no body, so this click does nothing on this screen.
	 */
	public void onClickComment(View view) {
	}

	/**
	 * Undo wipes placed choices and selection, closes the result dialog if the answer was judged,
	 * and reselects slot 1. A hidden slot 2 means a single-answer layout, and onAnswerResult then
	 * also runs to clear any result views.
	 */
	@Override
	public void onClickUndo(View view) {
		resetAnswerState();

		if (isJudged()) {
			dismissDialog(10000);
		}
		
		// 解答欄2が表示されていない場合
		View answerLayout2 = findViewById(R.id.layout_answer_2);

		if(answerLayout2.getVisibility() != View.VISIBLE) {
			onAnswerResult();
		}

		// 解答欄1にフォーカスを戻す
		View makerView = findViewById(R.id.img_answer_1);
		
		focusAnswer(makerView);
		// Class ids containing jlpt get the alternate slot-1 image, as in setupQuestions; slot 2
		// gets its plain image back in either case.
		if(Preferences.getString("SELECT_CLASS_CLASS_ID", "").contains("jlpt")) {
			((ImageView)makerView).setBackgroundResource( R.drawable.training_normal_answer_ans);
		} else {
			((ImageView)makerView).setBackgroundResource( R.drawable.training_normal_answer_1);
		}

		((ImageView)answerView2).setBackgroundResource( R.drawable.training_normal_answer_2);
	}

	/*------------------------------------------------------------------------
	 * Activity
	 *------------------------------------------------------------------------*/

	@Override
	protected int getLayoutId() {
		return R.layout.activity_pattern_normal;
	}

	/**
	 * categoryId is -1 when the extra is missing; onClickBack uses that to decide which list
	 * screen has its result code zeroed.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// インテント指定のカテゴリIDを保存
		categoryId = getIntent().getLongExtra("category_id", -1);

		// create時だけ、1度だけ座標を読み込む
		choiceBoundsSaved = false;

		// choiceBoundsSaved is cleared before setupQuestions, which registers the layout listener
		// that captures fresh bounds.
		setupQuestions();
		TextView pencilText = (TextView)findViewById(R.id.pencil_text);
		pencilText.setText(localize("81"));

		// Both listeners return false, so the touch still reaches the views below; while the
		// incorrect-result frame is showing, any touch on the screen or the slot background first
		// runs onAnswerResult.
		findViewById(R.id.touchLayout).setOnTouchListener(new View.OnTouchListener() { // 画面全体がタッチされた場合

				public boolean onTouch(View v, MotionEvent e) {
					if(findViewById(R.id.resultNGFrameLayout).getVisibility() == View.VISIBLE) {
						onAnswerResult();
					}
					return false;
				}
			}
		);

		findViewById(R.id.image_training_answer_background).setOnTouchListener(new View.OnTouchListener() { // 解答欄の背景がタッチされた場合
			public boolean onTouch(View v, MotionEvent e) {
				if(findViewById(R.id.resultNGFrameLayout).getVisibility() == View.VISIBLE) {
					onAnswerResult();
				}
				return false;
			}
		});
	}

	@Override
	protected void onDestroy() {
		// After super.onDestroy the activity releases both media players, drops bitmaps and
		// drawables, destroys the WebViews and empties its maps; choiceViewsByNo and
		// originalBounds end up null.
		super.onDestroy();

		ImageView imageView = (ImageView) findViewById(R.id.image_training_question);
		if (imageView != null) {
			imageView.setImageBitmap(null);
		}

		if (voicePlayer != null) {
			voicePlayer.release();
			voicePlayer = null;
		}

		if (moviePlayer != null) {
			moviePlayer.release();
			moviePlayer = null;
		}
		
		if (originalBounds != null) {
			originalBounds.clear();
			originalBounds = null;
		}

		// Each choice WebView is destroyed, so none of them can load a page again on this
		// instance.
		WebView webViewChoice1 = (WebView)findViewById(R.id.web_choice_1);
		webViewChoice1.setBackgroundDrawable(null);
		webViewChoice1.destroy();
		WebView webViewChoice2 = (WebView)findViewById(R.id.web_choice_2);
		webViewChoice2.setBackgroundDrawable(null);
		webViewChoice2.destroy();
		WebView webViewChoice3 = (WebView)findViewById(R.id.web_choice_3);
		webViewChoice3.setBackgroundDrawable(null);
		webViewChoice3.destroy();
		WebView webViewChoice4 = (WebView)findViewById(R.id.web_choice_4);
		webViewChoice4.setBackgroundDrawable(null);
		webViewChoice4.destroy();

		ImageView maker = (ImageView) findViewById(R.id.img_answer_dialog_correct);
		if (maker != null) {
			maker.setImageDrawable(null);
		}

		ImageView kotoba = (ImageView) findViewById(R.id.imageView1);
		if (kotoba != null) {
			kotoba.setImageDrawable(null);
		}
		
		ImageView ng_kotoba = (ImageView) findViewById(R.id.img_answer_dialog_incorrect_kotoba);
		if (ng_kotoba != null) {
			ng_kotoba.setImageDrawable(null);
		}

		ImageView ok_kotoba = (ImageView) findViewById(R.id.img_answer_dialog_correct);
		if (ok_kotoba != null) {
			ok_kotoba.setImageDrawable(null);
		}

		chosenView = null;
		quiz = null;

		answerView1 = null;
		answerView2 = null;

		if (choiceViewsByNo != null) {
			choiceViewsByNo.clear();
		}
		choiceViewsByNo = null;

		if (originalBounds != null) {
			originalBounds.clear();
		}
		originalBounds = null;

		for (View choiceView : getChoiceViews()) {
		}
		FrameLayout frame1 = (FrameLayout) findViewById(R.id.layout_choice_1);
		frame1.setBackgroundDrawable(null);
		FrameLayout frame2 = (FrameLayout) findViewById(R.id.layout_choice_2);
		frame2.setBackgroundDrawable(null);
		FrameLayout frame3 = (FrameLayout) findViewById(R.id.layout_choice_3);
		frame3.setBackgroundDrawable(null);
		FrameLayout frame4 = (FrameLayout) findViewById(R.id.layout_choice_4);
		frame4.setBackgroundDrawable(null);

		ImageView ansImg1 = (ImageView) findViewById(R.id.img_answer_1);
		ansImg1.setImageDrawable(null);
		ImageView ansImg2 = (ImageView) findViewById(R.id.img_answer_2);
		ansImg2.setImageDrawable(null);

		System.gc();

	}

	/**
	 * Only the stored intent is replaced; setupQuestions is not called here, so the question on
	 * screen stays as it was.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		setIntent(intent);
	}

	@Override
	protected void onPause() {
		// Only the movie is stopped here; the voice is paused later in onStop.
		super.onPause();

		// 動画の停止
		if (moviePlayer != null && moviePlayer.isPlaying()) {
			moviePlayer.stop();
		}
	}

    @Override
    protected void onResume() {
    	// Japanese UI shows the image label; other languages show the localized text with the icon
    	// to its left.
    	super.onResume();
		ImageView pencilIcon = (ImageView) findViewById(R.id.image_pencil);
		TextView pencilText = (TextView)findViewById(R.id.pencil_text);

		if(isJapanese()==true) {
			pencilIcon.setImageResource(R.drawable.img_training_reibunwo);
			pencilIcon.setVisibility(View.VISIBLE);
			pencilText.setText("");
			pencilText.setVisibility(View.GONE);
		} else {
			pencilIcon.setVisibility(View.GONE);
			pencilText.setText(localize("81"));
			pencilText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.img_training_reibunwo_icon, 0, 0, 0);
			pencilText.setVisibility(View.VISIBLE);
		}
    }

    @Override
    protected void onStop() {
    	// Pauses rather than releases the voice: the player and voicePrepared stay set and the
    	// replay button is shown, so tapping it resumes through playVoice. Keep-screen-on is
    	// cleared while stopped.
    	super.onStop();

		// オーディオの一時停止
		if (voicePrepared) {
			if (voicePlayer != null && voicePlayer.isPlaying()) {
				voicePlayer.pause();
			}

			LinearLayout playLinearLayout = (LinearLayout) findViewById(R.id.playLinearLayout);
			playLinearLayout.setVisibility(View.GONE);

			ImageButtonPlus playImage = (ImageButtonPlus) findViewById(R.id.playImageView);
			playImage.setEnabled(true);

			ImageButtonPlus replay = (ImageButtonPlus) findViewById(R.id.replayImageView);
			replay.setEnabled(true);
			replay.setVisibility(View.VISIBLE);
			
			ImageButtonPlus pause = (ImageButtonPlus) findViewById(R.id.pauseImageView);
			pause.setVisibility(View.INVISIBLE);
			pause.setEnabled(true);
			
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
    }

	/*------------------------------------------------------------------------
	 * Private
	 *------------------------------------------------------------------------*/

	/** 問題データを読み込み、画面を初期化する. */
	protected void setupQuestions() {
		// Order matters: quiz must exist before setupChoices and the single-choice check, slot
		// tags must be set before any focusAnswer, and the slot views must be assigned before
		// listeners use them. The database is closed in finally, also on the early finish() path
		// when no record is found.
		TrainingDatabase dao = null;
		try {
			dao = new TrainingDatabase(getApplicationContext());

			TrainingRecord trainings = findTraining(dao);
			if (trainings == null) {
				Logger.warn("training not found.");
				finish();
				return;
			}

			Logger.info("trainings = " + trainings.toString());
			
			quiz = new TrainingQuiz(trainings);

			setupChoices(trainings);
			{
				// 単一選択かどうか
				TrainingNormalChoice[] trainingChoiceModels = quiz.getCorrectChoices();
				// Exactly one correct choice means single-choice mode, and correctChoiceNo takes
				// its slot number; otherwise correctChoiceNo stays 0 when passed to getAnswer
				// below.
				if (trainingChoiceModels != null && trainingChoiceModels.length == 1) {
					isSingleChoice = true;
					correctChoiceNo = trainingChoiceModels[0].getAnswerNo();
				} else {
					isSingleChoice = false;
				}
			}

			// The listener stays registered on the content view, so it fires on each layout pass;
			// saveChoiceBounds keeps just the first capture.
			final ViewTreeObserver viewTreeObserver = getWindow().getDecorView().findViewById(android.R.id.content).getViewTreeObserver();
			viewTreeObserver.addOnGlobalLayoutListener(
				new BoundsCaptureListener(this)
			);

			// 解答レイアウトの設定
			findViewById(R.id.layout_answer_1).setTag(1);
			findViewById(R.id.layout_answer_2).setTag(2);

			showAnswerLayouts();

			{
				// 回答1のOnTouchListenerの設定
				answerView1 = findViewById(R.id.img_answer_1);
				// Slot images carry tags 3 and 4, apart from the parent layout tags 1 and 2 that
				// serve as slot numbers.
				answerView1.setTag(3);
				answerView1.setOnTouchListener(new ChoiceTouchListener(this));
				
				if(Preferences.getString("SELECT_CLASS_CLASS_ID", "").contains("jlpt")==true) {
					((ImageView)answerView1).setBackgroundResource( R.drawable.training_normal_answer_ans);
				} else {
					((ImageView)answerView1).setBackgroundResource( R.drawable.training_normal_answer_1);
				}

				// 単一選択でなければ回答1にフォーカスする
				if (!isSingleChoice) {
					// In single-choice mode no slot is preselected, so selectChoice ignores taps
					// until the user touches a slot.
					focusAnswer(answerView1);
				}

				// 回答2のOnTouchListenerの設定
				answerView2 = findViewById(R.id.img_answer_2);
				answerView2.setTag(4);
				answerView2.setOnTouchListener(new ChoiceTouchListener(this));

				// 選択肢のOnClickListenerの設定
				final View[] choiceViews = getChoiceViews();
				// Every frame gets a click listener, hidden ones included.
				for (View choiceView : choiceViews) {
					choiceView.setOnClickListener(new ChoiceClickListener(this));
				}

			}

			// 画像とメディアを読み込む
			try {
				// If the image fails, setupMedia is skipped; either IOException is logged, and
				// header and pattern setup still run.
				loadQuestionImage(trainings.getImageFile());
				setupMedia(trainings);
			} catch (IOException e) {
				Logger.error("failed open image file.", e);
			}

			// ヘッダーの設定
			setupHeaderWithTitle(trainings.getTitle(), true, true, false, 0);
			
			// パターン共通部分の設定
			super.setupPattern(trainings.getExplanation(), trainings.getAnswer(correctChoiceNo), trainings.getLessonId(), this);

		} finally {
			if (dao != null) {
				dao.close();
			}
		}

	}

	/** 問題データを取得する. */
	protected TrainingRecord findTraining(TrainingDatabase dao) {
		// Looks up the record for the base class's training id; a null result makes setupQuestions
		// finish the activity.
		return dao.findTraining(getTrainingId());
	}

	/**
	 * 問題の画像を読み込む.
	 * 
	 * @param filename ファイル名
	 * @throws IOException IOエラー
	 */
	private void loadQuestionImage(String filename) throws IOException {
		
		// Promo builds read bundled assets, other builds read getFilesDir()/images. BitmapFactory
		// returns null for data it cannot decode, which leaves the image view empty; the stream is
		// closed once opened.
		InputStream in;
		if (TopActivity.isPromo) {
			in = getAssets().open("images/training_promotion/" + filename);
		} else {
			in = new FileInputStream(new File(getFilesDir(), "images/" + filename).getAbsolutePath());
		}
		try {
			Bitmap bitmap = BitmapFactory.decodeStream(in);

			ImageView iv = (ImageView) findViewById(R.id.image_training_question);
			iv.setImageBitmap(bitmap);
		} finally {
			in.close();
		}
	}

	/**
	 * ChoiceView の元の座標を取り出します.
	 * 
	 * @param choiceView
	 * @return 元の座標
	 */
	private int[] getOriginalBounds(View choiceView) {
		// Null for a view whose bounds were never captured.
		return originalBounds.get(choiceView);
	}

	/**
	 * 選択肢を表示するための HTML を生成します.
	 * 
	 * @param choice 選択肢のテキスト
	 * @return 生成した HTML
	 */
	private String buildChoiceHtml(String choice) {
		// Reads the asset template line by line; a line exactly equal to __CHOICE_TEXT__ is
		// replaced by the choice text and the others are copied. readLine drops line breaks and
		// none are added back, so the page comes out as one line. On a read error it logs and
		// returns an empty string.
		BufferedReader reader = null;
		try {
			final InputStream in = getAssets().open("choice_template.html");
			reader = new BufferedReader(new InputStreamReader(in, Charset.forName("UTF-8")));

			final StringBuilder sb = new StringBuilder();

			String line;
			while ((line = reader.readLine()) != null) {
				if (line.equals("__CHOICE_TEXT__")) {
					sb.append(choice);
				} else {
					sb.append(line);
				}
			}

			return sb.toString();
		} catch (IOException e) {
			Logger.error("failed read template file.", e);
			return "";
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					Logger.error("failed close template file.", e);
				}
			}
		}
	}

	/**
	 * 座標の取り出し.
	 * 
	 * @param choiceView ChoiceView
	 * @return 座標(左、上、右、下)
	 */
	private int[] captureBounds(View choiceView) {
		// Positions are in the parent's coordinates, the same frame layout() uses when they are
		// restored.
		return new int[] {
			choiceView.getLeft(),
			choiceView.getTop(),
			choiceView.getRight(),
			choiceView.getBottom()
		};
	}

	/* ---------------------------------------------------------------------- */

	/**
	 * 選択肢を戻す.
	 * 
	 * @param choiceSelectedView 選択肢の View
	 */
	private void restoreChoiceView(View choiceSelectedView) {
		// Only left and top are used; moveChoice keeps the current width and height. Without
		// captured bounds the choice stays put.
		int[] bounds = getOriginalBounds(choiceSelectedView);
		if (bounds != null) {
			moveChoice(choiceSelectedView, bounds[0], bounds[1]);
		}
	}

	/**
	 * 選択肢を選択中の解答欄の位置へ移動.
	 * 
	 * @param choiceSelectedView 選択肢の View
	 */
	private void moveToChosenAnswer(View choiceSelectedView) {
		// The target is the chosen slot layout's top-left corner; chosenView must be non-null,
		// which selectChoice checks first.
		if (choiceSelectedView.getAnimation() != null) {
			return;
		}
		
		moveChoice(choiceSelectedView, chosenView.getLeft(), chosenView.getTop());
	}

	/**
	 * 再生を初期化.
	 */
	private void resetVoicePlayback() {
		// Idle state: play layout gone, replay shown, pause hidden, all enabled. The player is
		// released and nulled, so the next play builds a new one and loads the file again.
		LinearLayout playLinearLayout = (LinearLayout) findViewById(R.id.playLinearLayout);
		playLinearLayout.setVisibility(View.GONE);

		ImageButtonPlus playImage = (ImageButtonPlus) findViewById(R.id.playImageView);
		playImage.setEnabled(true);

		ImageButtonPlus replay = (ImageButtonPlus) findViewById(R.id.replayImageView);
		replay.setEnabled(true);
		replay.setVisibility(View.VISIBLE);

		ImageButtonPlus pause = (ImageButtonPlus) findViewById(R.id.pauseImageView);
		pause.setEnabled(true);
		pause.setVisibility(View.INVISIBLE);
		
		if (voicePlayer != null) {
			voicePlayer.release();
			voicePlayer = null;
		}
		
		voicePrepared = false;
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Handles taps on choice frames, including taps passed up from their WebViews by
	 * ForwardClickListener. A choice still animating is ignored.
	 */
	private class ChoiceClickListener implements View.OnClickListener {
		/** 自分自身への参照. */
		private WeakReference<PatternNormalActivity> activityRef;

		public ChoiceClickListener(PatternNormalActivity activity) {
			this.activityRef = new WeakReference<PatternNormalActivity>(activity);
		}

		@Override
		public void onClick(View choiceView) {
			if (choiceView.getAnimation() != null) {
				Logger.debug("ignore onClick");
				return;
			}
			
			selectChoice(choiceView);
		}

		/**
		 * 選択肢を選択したときに呼び出され、選択中の解答欄へ選択肢を移動するか、解答欄から元の位置へ戻します.
		 * 
		 * @param touchedView
		 */
		private void selectChoice(View touchedView) {

			PatternNormalActivity activity = this.activityRef.get();
			if (activity == null)
				return;

				// 解答欄が選択されていなければ何もしない
				if(activity.getChosenView() == null) {
					return;
				}
				
				Logger.info("selectChoice");

				// 既に解答欄に置かれた ChoiceView であれば、元の位置に戻す
				// そうでなければ、選択中の解答欄の位置へ移動させる

				// 選択肢に対応した回答ボックスの NO.
				// "0" とした場合は対応する選択肢が存在しないという意味
				int answerNo = activity.findChoiceNo(touchedView);
				
				Logger.logWithTag("test", "choiceViewOnAnswerNo = " + answerNo);
				

				// A placed choice goes back home and its slot becomes the chosen one again, so the
				// next tap refills that slot.
				if (answerNo > 0) {
					activity.restoreChoiceView(touchedView);

					// 解答欄から外す
					activity.removeChoiceView(answerNo);

					// 選択肢が置かれていた回答ボックスをフォーカスする
					View answerView = activity.getAnswerView(answerNo);
					activity.focusAnswer(answerView);

					activity.stopJudgeButtonBlink();
					Logger.logWithTag("test", "selectChoice() : setChosenAnswerView 1");
				} else {

					// The chosen layout's tag gives the slot number, 1 or 2.
					selectedChoiceView = touchedView;
					selectedAnswerNo = (Integer) activity.getChosenView().getTag();

					Logger.logWithTag("test", "mSelectedAnswerNo : "+selectedAnswerNo);

					// Empty slot: the choice moves there and is recorded. With two answers, choice
					// A in slot 1 gives a map of size 1, so focus moves to slot 2; placing B fills
					// both, focus is cleared and the judge button blinks.
					if (activity.getChoiceView(selectedAnswerNo) == null) {

						activity.moveToChosenAnswer(touchedView);

						activity.putChoiceView(selectedAnswerNo, touchedView);

						View answerView = activity.getAnswerView(selectedAnswerNo);

						if (activity.quiz.getAnswerCount() == activity.choiceViewsByNo.size()) {
							// 解答終了状態にするため、回答ボックスのフォーカスをクリアする
							answerView.clearFocus();
							activity.getOtherAnswerView(answerView).clearFocus();
							// 判定ボタンを点滅させる
							activity.blinkJudgeButton();
							Logger.logWithTag("test", "selectChoice() : setChosenAnswerView 2-1");
						} else {
							activity.focusAnswer(activity.getOtherAnswerView(answerView));
							Logger.logWithTag("test", "selectChoice() : setChosenAnswerView 2-2");
						}
					} else {
						// 選択中の回答ボックスが埋まっている場合は元の位置に戻す
						activity.restoreChoiceView(touchedView);
						activity.removeChoiceView(answerNo);
						Logger.logWithTag("test", "selectChoice() : setChosenAnswerView 3");
					}
				}

				// adjust answer boxes
				if (!isSingleChoice) {
					// Multi-choice mode only: each slot shows its filled image while a choice sits
					// there and its plain image when empty, and jlpt class ids use their own
					// slot-1 images.
					Map<Integer, Integer> chosenNos = new HashMap<Integer, Integer>();
					for (Map.Entry<Integer, View> entry : choiceViewsByNo.entrySet()) {
						chosenNos.put(entry.getKey(), (Integer) entry.getValue().getTag());
					}
String classId = Preferences.getString("SELECT_CLASS_CLASS_ID", "");
					if (chosenNos.containsKey(1)) {
						if(classId.contains("jlpt")) {
							((ImageView) answerView1).setBackgroundResource(R.drawable.btn_training_ans_left);
						} else {
							((ImageView) answerView1).setBackgroundResource(R.drawable.btn_training_1_left);
						}
					} else {
						if(classId.contains("jlpt")) {
								((ImageView)answerView1).setBackgroundResource( R.drawable.training_normal_answer_ans);
							} else {
								((ImageView)answerView1).setBackgroundResource( R.drawable.training_normal_answer_1);
							}
					}

					if (chosenNos.containsKey(2)) {
						((ImageView) answerView2).setBackgroundResource(R.drawable.btn_training_2_left);
					} else {

						((ImageView)answerView2).setBackgroundResource( R.drawable.training_normal_answer_2);

					}

					Logger.info("test");

				}
		}
	}

	/**
	 * Handles slot image touches; only ACTION_UP acts, and returning false lets the image keep its
	 * own touch handling.
	 */
	private static class ChoiceTouchListener implements View.OnTouchListener {
		/** 自分自身への参照. */
		private WeakReference<PatternNormalActivity> activityRef;

		public ChoiceTouchListener(PatternNormalActivity activity) {
			this.activityRef = new WeakReference<PatternNormalActivity>(activity);
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					onChoiceReleased(v);
					break;
			}

			return false;
		}

		/**
		 * 解答欄がタッチされた時にとる動作.
		 * タッチされたViewの親が選択中の解答欄に設定される.
		 *
		 * @param touchedView
		 */
		private void onChoiceReleased(View touchedView) {
			PatternNormalActivity activity = this.activityRef.get();
			if (activity == null)
				return;

			// The parent layout becomes the chosen slot; in single-choice mode that choice is the
			// answer, so the judge button starts blinking.
			activity.setChosenView((View) touchedView.getParent());
			
			// 単一選択の場合は、選択が完了されたので判定ボタンを点滅させる
			if (isSingleChoice) {
				activity.blinkJudgeButton();
			}
		}
	}
	
	/**
	 * Holds the activity weakly; each global layout forwards to saveChoiceBounds, which ignores
	 * every call after the first capture.
	 */
	private class BoundsCaptureListener implements ViewTreeObserver.OnGlobalLayoutListener {
		private WeakReference<PatternNormalActivity> activityRef;

		public BoundsCaptureListener(PatternNormalActivity activity) {
			this.activityRef = new WeakReference<PatternNormalActivity>(activity);
		}

		@Override
		public void onGlobalLayout() {
			PatternNormalActivity activity = this.activityRef.get();
			if (activity == null) {
				return;
			}

			activity.saveChoiceBounds();
		}
	}

	/**
	 * Returning true consumes the long press, so the WebView's own long-press handling does not
	 * start.
	 */
	private static final class ConsumeLongClickListener implements View.OnLongClickListener {
		@Override
		public boolean onLongClick(View v) {
			// 長押しを無効化
			return true;
		}
	}

	/**
	 * On finger up the touch becomes a click on the WebView's parent frame, which carries
	 * ChoiceClickListener. Every event is consumed, so the WebView's own touch handling does not
	 * run.
	 */
	private static final class ForwardClickListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent me) {
			if (me.getAction() == MotionEvent.ACTION_UP) {
				ViewParent parent = v.getParent();
				if (parent instanceof ViewGroup) {
					((ViewGroup) parent).performClick();
				}
			}

			// イベントをWebViewで消費させない
			return true;
		}
	}

	/**
	 * Starts the prepared voice, marks it prepared so pause, stop and onStop act on it, keeps the
	 * screen on while it plays and shows the pause button.
	 */
	protected class VoicePreparedListener implements MediaPlayer.OnPreparedListener {
		@Override
		public void onPrepared(MediaPlayer mp) {
			if (voicePlayer != null) {
				voicePlayer.start();
			}
			voicePrepared = true;
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			ImageButtonPlus pauseImage = (ImageButtonPlus) findViewById(R.id.pauseImageView);
			pauseImage.setVisibility(View.VISIBLE);
			pauseImage.setEnabled(true);
		}
	}

	/**
	 * On completion the player is released and the replay button shown, so the next play reloads
	 * the file.
	 */
	private final class VoiceCompletionListener implements MediaPlayer.OnCompletionListener {
		@Override
		public void onCompletion(MediaPlayer mp) {
			// 再生ボタン再表示
			resetVoicePlayback();
		}
	}

	/**
	 * 戻るボタン押下時の処理.
	 */
	@Override
	public void onClickBack(View view) {
		// Result 0 goes back either way; categoryId -1 zeroes the result code held by
		// TrainingList1Activity, any other value zeroes the one held by
		// QuestionSelectionListActivity.
		setResult(0);
		if (categoryId == -1L) {
			setResult(0);
			TrainingList1Activity.resultCode = 0;
		} else {
			setResult(0);
			QuestionSelectionListActivity.lastResultCode = 0;
		}
		finish();
	}

	@Override
	public void onAnswerResult() {
		// When any result or judge-sound layout is visible, choices in slots are first snapped to
		// their original bounds, then moved with isReverting set, so moveChoice uses layout()
		// instead of an animation and they land straight back at their slot's top-left.
		// moveToOriginal records which slots got a choice back.
		View resultNGLayout = findViewById(R.id.resultNGFrameLayout); // NGリザルト
		View resultOKLayout = findViewById(R.id.resultFrameLayout); // OKリザルト
		View judgeSoundLayout = findViewById(R.id.soundFrameLayout); // 判定音声

		boolean moveToOriginal[] = {false,false};

		// 1つでもVisibleの場合、戻す処理へ
		if(resultNGLayout.getVisibility() == View.VISIBLE || resultOKLayout.getVisibility() == View.VISIBLE 
				|| judgeSoundLayout.getVisibility() == View.VISIBLE) {
			{
				isReverting = true;
				Logger.info("revertView");
				
				if (!isSingleChoice && chosenView != null) {
					for (View choiceView : getChoiceViews()) {
						if (choiceView == null) {
							continue;
						}
					
						int[] bounds = originalBounds.get(choiceView);
						if (bounds != null) {
							// 選択肢を元の位置に戻す
							choiceView.layout(bounds[0], bounds[1], bounds[2], bounds[3]);
						}
					}
					
					for (View choiceView : getChoiceViews()) {
						int choiceViewOnAnswerNo = findChoiceNo(choiceView);
						Logger.debug("choiceViewOnAnswerNo = " + choiceViewOnAnswerNo);
						// Choices in no slot stay at their original bounds from the first loop.
						if (choiceViewOnAnswerNo <= 0)
							continue;
						View answerLayout = null;
						switch (choiceViewOnAnswerNo) {
						case 1:
							moveToOriginal[0] = true;
							answerLayout = findViewById(R.id.layout_answer_1);
							break;
						case 2:
							moveToOriginal[1] = true;
							answerLayout = findViewById(R.id.layout_answer_2);
							break;
						default:
							break;
						}
	
						// 選択肢を置かれていた解答欄の位置に移動させる
						moveChoice(choiceView, answerLayout.getLeft(), answerLayout.getTop());
					}
				}
				
				selectedChoiceView = null;
				isReverting = false;
			}
		}
		
		// The chosen slot is refocused, except in multi-choice mode when a choice was just put
		// back into it.
		int chosenAnswerViewNo = 0; // 選択中の解答欄の番号. 選択されていない場合は0 (1 or 2)

		// 選択した方の判定
		if(getChosenView() != null) {
			chosenAnswerViewNo = (Integer)getChosenView().getTag();
		}
		
		if (!(isSingleChoice)) { // 複数の選択肢がある場合
			if(chosenAnswerViewNo == 1) {
				// 解答欄に選択肢が戻されていなければフォーカスする
				if(!moveToOriginal[0])
					focusAnswer(answerView1);

			} else if(chosenAnswerViewNo == 2) {
				// 解答欄に選択肢が戻されていなければフォーカスする
				if(!moveToOriginal[1])
					focusAnswer(answerView2);
			}
		}else {
			if(chosenAnswerViewNo == 1) {
				focusAnswer(answerView1);
			}else if(chosenAnswerViewNo == 2) {
				focusAnswer(answerView2);
			}
		}

		((ImageButtonPlus)findViewById(R.id.button_footer_judge)).setEnabled(true);
		// Ends with the judge button enabled and still, and the result views cleared, ready for
		// another attempt.
		stopJudgeButtonBlink();
		resetResultViews();
	}
}
