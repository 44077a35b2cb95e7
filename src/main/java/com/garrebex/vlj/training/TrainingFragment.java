/*
 * Runs the shared answer-checking flow for a training question page. The fragment swaps four
 * panels in its layout between VISIBLE and INVISIBLE: the answer area, the result panel, the
 * incorrect panel and the sound panel. On each change it broadcasts "move_control" with an isMove
 * flag and the page, and "play_sound" with an isPlaySound flag, over LocalBroadcastManager. The
 * player, soundPool and wave view fields are shared by playVoice, the listeners and onDestroy.
 * currentPage must be set before onActivityCreated, because the reset action registered there is
 * built from it.
 */
package com.garrebex.vlj.training;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.SoundPool;
import android.media.SoundPool.OnLoadCompleteListener;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrebex.vlj_common.locale.LocaleProvider;
import com.garrebex.vlj_common.util.Logger;
import com.garrebex.vlj_common.view.FrameButtonPlus;
import com.garrebex.vlj_g_b1.TopActivity;
import com.garrebex.vlj_g_b1.localization.LocalizationManager;
import com.garrebex.vlj_g_b1.database.GrammarMemorization;
import com.garrebex.vlj_g_b1.training.database.TrainingDatabase2;

import java.io.IOException;

import jp.co.nttls.vlj.g.b2.R;

/**
 * 練習問題用Fragmentの抽象クラス
 *
 */
public abstract class TrainingFragment extends Fragment implements AnswerCallback {
	
	/** 練習DBのインスタンス */
	private TrainingDatabase2 grammarDb = null;
	/** 問題音声用MediaPlayer */
	protected MediaPlayer player = null;
	/** 音声再生時の波View1 */
	protected View wave1View = null;
	/** 音声再生時の波View2 */
	protected View wave2View = null;
	/** 音声再生用SoundPoolインスタンス */
	protected SoundPool soundPool = null;
	/** 音声ファイル名 */
	protected String voiceFileName = null;
	/** テキスト（解答ダイアログの表示で使用） */
	protected String wordText = null;
	/** 何ページ目 */
	protected int currentPage;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// grammarDb is only assigned here, so recordAnswer throws NullPointerException if it is
		// called before onActivityCreated.
		grammarDb = new TrainingDatabase2(getActivity());

		// The action name embeds the page; page 3, for example, listens for "reset3". pageReceiver
		// then checks the "page" extra against currentPage again.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(pageReceiver, new IntentFilter("reset" + currentPage));
	}

	@Override
	public void onDestroy() {
		// Both audio fields are released and set to null so later null checks skip them; the
		// receiver is unregistered with the same instance registered in onActivityCreated(Bundle).
		super.onDestroy();
		if (player != null) {
			player.release();
			player = null;
		}
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
		}
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(pageReceiver);
	}

	/**
	 * 問題の再開
	 */
	protected void resumeQuestion() {
		// 音声再生停止
		if (player != null) {
			// On the normal path this runs from CompletionListener after playback has finished.
			player.stop();
		}
		// Restores the question state: the three overlay panels are hidden and the answer area is
		// shown, then paging and sound are re-enabled for this page. onAnswerDialogDismissed does
		// the same steps but leaves the player alone.
		View resultLayout = getView().findViewById(R.id.resultFrameLayout);
		resultLayout.setVisibility(View.INVISIBLE);
		View resultNGLauout = getView().findViewById(R.id.resultNGFrameLayout);
		resultNGLauout.setVisibility(View.INVISIBLE);
		View soundLayout = getView().findViewById(R.id.soundFrameLayout);
		soundLayout.setVisibility(View.INVISIBLE);
		View answerParentLayout = getView().findViewById(R.id.layout_training_answer_parent);
		answerParentLayout.setVisibility(View.VISIBLE);
		Intent sendIntent = new Intent("move_control");
		sendIntent.putExtra("isMove", true);
		sendIntent.putExtra("page", currentPage);
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(sendIntent);
		Intent soundIntent = new Intent("play_sound");
		soundIntent.putExtra("isPlaySound", false);
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(soundIntent);
	}

	/**
	 * 答え合わせダイアログの表示
	 */
	protected void showAnswerDialog() {
		// isMove false is broadcast before the result panel appears, so paging is blocked while
		// the prompt is shown.
		Intent sendIntent = new Intent("move_control");
		sendIntent.putExtra("isMove", false);
		sendIntent.putExtra("page", currentPage);
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(sendIntent);

		final View resultLayout = getView().findViewById(R.id.resultFrameLayout);
		resultLayout.setVisibility(View.VISIBLE);
		View resultNGLauout = getView().findViewById(R.id.resultNGFrameLayout);
		resultNGLauout.setVisibility(View.INVISIBLE);
		final View soundLayout = getView().findViewById(R.id.soundFrameLayout);
		soundLayout.setVisibility(View.INVISIBLE);
		final View answerParentLayout = getView().findViewById(R.id.layout_training_answer_parent);
		answerParentLayout.setVisibility(View.INVISIBLE);

		//説明文
		TextView textOfQuestionAsking = (TextView) findView(R.id.txt_answer_dialog_ask);
		// Text key "95" is looked up in the language saved under "select_lang" in the "grammer"
		// preferences, falling back to the current locale's language.
		textOfQuestionAsking.setText(
				LocalizationManager.getInstance(getActivity()).queryExpression(
				"95", getActivity().getSharedPreferences("grammer", Context.MODE_PRIVATE).getString("select_lang", LocaleProvider.getLocale().getLanguage())
		));
		//再生ボタン押下時イベント
		FrameButtonPlus okButton = (FrameButtonPlus) resultLayout.findViewById(R.id.btn_answer_dialog_ask);
		// A new listener is set on each call and replaces the previous one on the same button.
		okButton.setOnClickListener(new OnClickListener() {
			//再生ボタン押下時
			@Override
			public void onClick(View arg0) {
				resultLayout.setVisibility(View.INVISIBLE);
				soundLayout.setVisibility(View.VISIBLE);
				answerParentLayout.setVisibility(View.INVISIBLE);
				FrameButtonPlus voiceCancelButton = (FrameButtonPlus) soundLayout.findViewById(R.id.btn_answer_dialog_voice_cancel);
				// The cancel button gets a fresh listener each time the sound panel opens.
				voiceCancelButton.setOnClickListener(new VoiceCancelListener());
				playVoice();
			}
			//音声再生
			private void playVoice() {
				// Each call releases the SoundPool and MediaPlayer the fields hold and assigns fresh
				// ones, and onDestroy() releases whichever the fields hold at that time.
				if (player != null) {
					player.release();
				}
				if (soundPool != null) {
					soundPool.release();
				}
				soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
				soundPool.setOnLoadCompleteListener(new LoadCompleteListener());
				// Both objects are created before the file name is checked. With a null name the
				// fields hold unprepared objects, the sound panel stays visible, and no animation
				// or broadcast follows.
				player = new MediaPlayer();
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				player.setOnPreparedListener(new PreparedListener());
				player.setOnCompletionListener(new CompletionListener());
				if (voiceFileName == null) {
					Logger.warn("voice filename is null.");
					return;
				}
				AssetFileDescriptor fd = null;
				try {
					// TopActivity.isPromo chooses between the two asset folders; the file name is
					// the same in both.
					if(TopActivity.isPromo){
						fd = getActivity().getAssets().openFd("sounds/training_promotion/" + voiceFileName);
					}else{
						fd = getActivity().getAssets().openFd("sounds/training/" + voiceFileName);
					}
					if (fd != null) {
						// Asset descriptors can point inside a larger file, so the offset and
						// length pick out only this sound's bytes.
						player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
						Logger.info("voice filename = " + voiceFileName);
					} else {
						Logger.warn("fd is null. name = " + voiceFileName);
						return;
					}
				} catch (IllegalArgumentException e) {
					Logger.error("failed load voice file. file = " + voiceFileName, e);
					return;
				} catch (IllegalStateException e) {
					Logger.error("failed load voice file. file = " + voiceFileName, e);
					return;
				} catch (IOException e) {
					Logger.error("failed load voice file. file = " + voiceFileName, e);
					return;
				} finally {
					// The descriptor is closed on every path once setDataSource has been tried. If
					// close fails, the method returns before prepareAsync.
					if (fd != null) {
						try {
							fd.close();
						} catch (IOException e) {
							Logger.error("failed load voice file. file = " + voiceFileName, e);
							return;
						}
					}
				}
				// Preparation is asynchronous: PreparedListener starts playback when it is ready,
				// and CompletionListener later clears the waves and calls resumeQuestion.
				player.prepareAsync();

				// 音声再生時アニメーションの取得
				wave1View = soundLayout.findViewById(R.id.img_answer_dialog_wave1);
				wave2View = soundLayout.findViewById(R.id.img_answer_dialog_wave2);
				Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.training_dialog_wave);
				Animation anim2 = AnimationUtils.loadAnimation(getActivity(), R.anim.training_dialog_wave_right);
				wave1View.startAnimation(anim);
				wave2View.startAnimation(anim2);
				//問題一時停止
				Intent soundIntent = new Intent("play_sound");
				// isPlaySound true is sent only after playback has been queued and the animations
				// have started.
				soundIntent.putExtra("isPlaySound", true);
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(soundIntent);
			}
			private final class CompletionListener implements
					OnCompletionListener {
				@Override
				public void onCompletion(MediaPlayer mediaPlayer) {
					// Both wave fields start null and are only set in playVoice, hence the checks.
					if (wave1View != null) {
						wave1View.clearAnimation();
					}
					if (wave2View != null) {
						wave2View.clearAnimation();
					}
					//問題再開
					resumeQuestion();
				}
			}
		});
	}

	/**
	 * 解答ダイアログ破棄リスナーのコールバック
	 */
	protected void onAnswerDialogDismissed() {
		// This runs on any dismissal of the result dialog and after a wrong answer is closed. It
		// returns the page to its question state and re-enables paging and sound.
		View resultLayout = getView().findViewById(R.id.resultFrameLayout);
		resultLayout.setVisibility(View.INVISIBLE);
		View resultNGLauout = getView().findViewById(R.id.resultNGFrameLayout);
		resultNGLauout.setVisibility(View.INVISIBLE);
		View soundLayout = getView().findViewById(R.id.soundFrameLayout);
		soundLayout.setVisibility(View.INVISIBLE);
		View answerParentLayout = getView().findViewById(R.id.layout_training_answer_parent);
		answerParentLayout.setVisibility(View.VISIBLE);
		
		Intent sendIntent = new Intent("move_control");
		sendIntent.putExtra("isMove", true);
		sendIntent.putExtra("page", currentPage);
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(sendIntent);
		Intent soundIntent = new Intent("play_sound");
		soundIntent.putExtra("isPlaySound", false);
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(soundIntent);
	}

	/**
	 * 解答ダイアログを閉じた時のコールバック（正解なら問題をリセット、不正解なら問題を再開）
	 */
	@Override
	public void onResultDialogClosed(boolean isCorrect) {
		// A correct answer calls onHiddenChanged(true) directly, the same call a matching reset
		// broadcast makes. Any subclass override of it decides what the reset does.
		if (isCorrect) {
			onHiddenChanged(true);
		} else {
			onAnswerDialogDismissed();
		}
	}

	/**
	 * 解答ダイアログの表示
	 * @param bundle isCorrectを含むBundle
	 */
	private void showResultDialog(Bundle bundle) {
		// Passing this as the AnswerCallback lets the dialog call onResultDialogClosed. The
		// dismiss listener restores the question state independently of that callback.
		TrainingAnswerDialog dialog = new TrainingAnswerDialog(getActivity(), this);
		dialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				onAnswerDialogDismissed();
			}
		});
		boolean isCorrect = bundle.getBoolean("isCorrect");
		String tag = getActivity().getSharedPreferences("grammer", Context.MODE_PRIVATE).getString("select_lang", LocaleProvider.getLocale().getLanguage());
		// The dialog is put in Japanese mode only when the saved language tag is exactly "ja".
		dialog.setJapanese("ja".equals(tag));
		dialog.setCorrectAnswer(isCorrect);
		dialog.setVoiceName(voiceFileName);
		// wordText is handed over as the dialog's image name.
		dialog.setImageName(wordText);
		dialog.show();
	}

	/**
	 * 解答履歴の記録
	 * @param courseId		コースID
	 * @param questionId	問題ID
	 * @param isCorrect	true:正解、false:不正解
	 */
	protected void recordAnswer(int courseId, int questionId, boolean isCorrect) {
		// History is written unless "answer_histry" equals "2". A null preference, for example,
		// fails the equals check, so the answer is recorded.
		String answerHistory = getActivity().getSharedPreferences("grammer", Context.MODE_PRIVATE).getString("answer_histry", null);
		if (!"2".equals(answerHistory)) {
			// 履歴と共に回答を更新する場合の処理
			GrammarMemorization data = grammarDb.findMemorization(courseId, questionId);
			// Status codes are 1 for correct and 2 for incorrect. The same code goes to both the
			// memorization and history tables.
			int result = isCorrect ? 1 : 2;

			// With no row yet both tables get inserts; otherwise the existing object is updated
			// and the same object is passed to updateHistory.
			if (data == null) {
				grammarDb.insertMemorization(courseId, questionId, result);
				grammarDb.insertHistory(courseId, questionId, result);
			} else {
				data.setStatus(result);
				grammarDb.updateMemorization(data);
				grammarDb.updateHistory(data);
			}
		} 
	}

	/**
	 * 準備完了時に音声の再生を開始するリスナー
	 */
	protected class PreparedListener implements OnPreparedListener {
		@Override
		public void onPrepared(MediaPlayer mediaPlayer) {
			// This uses the callback argument, the player that has just been prepared.
			mediaPlayer.start();
		}
	}
	/**
	 * ロード完了時に音声を再生するリスナー
	 */
	protected class LoadCompleteListener implements OnLoadCompleteListener {
		@Override
		public void onLoadComplete(SoundPool soundPool, int soundId, int status) {
			// SoundPool reports status 0 for a successful load; any other status skips playback.
			if (status == 0) {
				// The arguments are left and right volume 1, priority 1, loop 0 (play once) and
				// rate 1f (normal speed).
				soundPool.play(soundId, 1, 1, 1, 0, 1f);
			}
		}
	}
	/**
	 * ダイアログ内での再生音声キャンセル時のリスナー
	 */
	protected class VoiceCancelListener implements OnClickListener {
		@Override
		public void onClick(View arg0) {
			if (player != null) {
				// The player is only stopped here. The next playVoice call releases it and builds
				// a new one.
				player.stop();
			}
			if (wave1View != null) {
				wave1View.clearAnimation();
			}
			if (wave2View != null) {
				wave2View.clearAnimation();
			}

			// Cancelling goes back to the result prompt rather than the question. No move_control
			// is sent, so paging stays blocked as showAnswerDialog left it.
			View resultLayout = getView().findViewById(R.id.resultFrameLayout);
			resultLayout.setVisibility(View.VISIBLE);
			View soundLayout = getView().findViewById(R.id.soundFrameLayout);
			soundLayout.setVisibility(View.INVISIBLE);
			View answerParentLayout = getView().findViewById(R.id.layout_training_answer_parent);
			answerParentLayout.setVisibility(View.INVISIBLE);
			
			Intent intent = new Intent("play_sound");
			intent.putExtra("isPlaySound", false);
			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
		}
	}

	/**
	 * Viewを探す
	 * @param resouceId View ID
	 */
	protected View findView(int resouceId) {
		// getView() returns null when the fragment has no view, so every caller needs the view to
		// have been created.
		return getView().findViewById(resouceId);
	}

	/**
	 * WrongIncorrectresultを出力する
	 */
	protected void showIncorrectResult() {
		// Paging is blocked first, then the incorrect panel is shown alone.
		Intent sendIntent = new Intent("move_control");
		sendIntent.putExtra("isMove", false);
		sendIntent.putExtra("page", currentPage);
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(sendIntent);
		
		View resultLayout = getView().findViewById(R.id.resultFrameLayout);
		resultLayout.setVisibility(View.INVISIBLE);
		View resultNGLauout = getView().findViewById(R.id.resultNGFrameLayout);
		resultNGLauout.setVisibility(View.VISIBLE);
		View soundLayout = getView().findViewById(R.id.soundFrameLayout);
		soundLayout.setVisibility(View.INVISIBLE);
		View answerParentLayout = getView().findViewById(R.id.layout_training_answer_parent);
		answerParentLayout.setVisibility(View.INVISIBLE);
		
		//説明文
		TextView textViewAnswer = (TextView) findView(R.id.txt_answer_dialog_incorrect_hyouji);
		LocalizationManager localization = LocalizationManager.getInstance(getActivity());
		String tag = getActivity().getSharedPreferences("grammer", Context.MODE_PRIVATE).getString("select_lang", LocaleProvider.getLocale().getLanguage());
		// Key "96" supplies the explanatory text in the selected language.
		textViewAnswer.setText(localization.queryExpression("96", tag));
		
		//表示する言葉
		ImageView imageViewAnswer = (ImageView) findView(R.id.img_answer_dialog_incorrect_kotoba);
		TextView textViewKotoba = (TextView) findView(R.id.txt_answer_dialog_incorrect_kotoba);
		//日本語が選択された時はイメージ
		if ("ja".equals(tag)) {
			imageViewAnswer.setVisibility(View.VISIBLE);
			textViewKotoba.setVisibility(View.GONE);
		//その他言語はテキストのみ
		} else {
			imageViewAnswer.setVisibility(View.GONE);
			textViewKotoba.setVisibility(View.VISIBLE);
			textViewKotoba.setText(localization.queryExpression("97", tag));
		}
		
		FrameButtonPlus okButton = (FrameButtonPlus) getView().findViewById(R.id.btn_answer_dialog_incorrect_hyouji);
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// This button always opens the result dialog with isCorrect false.
				Bundle bundle = new Bundle();
				bundle.putBoolean("isCorrect", false);
				showResultDialog(bundle);
			}
		});
	}

	/** 
	 * Brodcast受け取るReiceiver
	 * 
	 * 自ページ宛てのリセット通知を受け取った場合に処理する
	 */
	private BroadcastReceiver pageReceiver = new BroadcastReceiver() {
		 @Override
		 public void onReceive(Context context, Intent intent) {
			// A missing "page" extra defaults to 0, so the page-0 fragment would accept such a
			// broadcast.
			int page = intent.getIntExtra("page", 0);
			if (currentPage == page) {
				// This runs the same reset path as a correct answer in onResultDialogClosed.
				onHiddenChanged(true);
			}
	    }
	};
}
