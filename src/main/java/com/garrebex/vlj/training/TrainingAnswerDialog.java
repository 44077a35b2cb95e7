/*
 * Shows the result of one answer in a dialog with no title: a correct or incorrect mark, an
 * explanation image or text, up to two replayable voice buttons and a localized close button. The
 * setters only store values, and onStart reads them, rebuilds the layout and plays the first
 * voice. So the setters must be called before show, and later changes apply at the next show.
 * voicePlayer holds at most one MediaPlayer, which is released before each new playback and in
 * onStop, where correctAnswer is also passed to the callback if one was given.
 */
package com.garrebex.vlj.training;

import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrebex.vlj_common.locale.LocaleProvider;
import com.garrebex.vlj_common.util.Logger;
import com.garrebex.vlj_g_b1.localization.LocalizationManager;
import com.garrebex.vlj_g_b1.view.PinchInOutView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import jp.co.nttls.vlj.g.b2.R;

/**
 * 解答ダイアログ. 正誤、解答の音声（filesのsounds/）、解説画像（filesのimages/）を表示し、閉じた時にAnswerCallbackへ通知する.
 */
public class TrainingAnswerDialog extends Dialog {

	/** ダイアログを表示する画面 */
	private final Context context;
	/** 閉じた時の通知先（無い場合はnull） */
	private final AnswerCallback callback;

	/**
	 * These values are set through the setters below and read only when the dialog starts;
	 * japanese forces the close label to "ja".
	 */
	private boolean japanese;
	private boolean correctAnswer;
	private String voiceName;
	private String secondVoiceName;
	private String imageName;

	/** 解答音声の再生 */
	private MediaPlayer voicePlayer;

	public TrainingAnswerDialog(Context context) {
		this(context, null);
	}

	public TrainingAnswerDialog(Context context, AnswerCallback callback) {
		super(context);
		this.context = context;
		this.callback = callback;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	public void setJapanese(boolean japanese) {
		this.japanese = japanese;
	}

	public void setCorrectAnswer(boolean correctAnswer) {
		this.correctAnswer = correctAnswer;
	}

	public void setVoiceName(String voiceName) {
		this.voiceName = voiceName;
	}

	public void setSecondVoiceName(String secondVoiceName) {
		this.secondVoiceName = secondVoiceName;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

	/**
	 * 表示の度に、その時の設定値から内容を作り直し、解答音声を再生する.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// The content view is set again on each start, so the views and listeners from an earlier
		// show are replaced.
		setContentView(R.layout.dialog_training_answer);
		showContent();
		playVoice(voiceName);
	}

	/**
	 * 閉じた時に音声を止め、正誤を通知する.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		releaseVoice();
		if (callback != null) {
			callback.onResultDialogClosed(correctAnswer);
		}
	}

	private void showContent() {
		// japanese overrides the saved select_lang setting; the device locale's language is the
		// fallback when nothing is saved.
		String lang = japanese ? "ja" : context.getSharedPreferences("grammer", Context.MODE_PRIVATE)
				.getString("select_lang", LocaleProvider.getLocale().getLanguage());

		// 正誤
		((ImageView) findViewById(R.id.answerMarkImageView))
				.setImageResource(correctAnswer ? R.drawable.img_common_correct : R.drawable.img_common_incorrect);

		// 解説画像. 画像ファイルが無い場合は名前（単語）をそのまま表示する
		if (!TextUtils.isEmpty(imageName)) {
			File imageFile = new File(context.getFilesDir(), "images/" + imageName);
			// An imageName whose file exists under images/ in the files directory goes to the
			// PinchInOutView; otherwise the name itself is shown as HTML text. An empty name shows
			// neither.
			if (imageFile.isFile()) {
				PinchInOutView image = (PinchInOutView) findViewById(R.id.answerImageView);
				image.setImage(imageFile.getAbsolutePath());
				image.setVisibility(View.VISIBLE);
			} else {
				TextView word = (TextView) findViewById(R.id.answerWordTextView);
				word.setText(Html.fromHtml(imageName));
				word.setVisibility(View.VISIBLE);
			}
		}

		// 解答音声（2つ目は読み方違いの音声）
		int[] listenIds = { R.id.answerVoiceImageView1, R.id.answerVoiceImageView2 };
		String[] names = { voiceName, secondVoiceName };
		for (int i = 0; i < listenIds.length; i++) {
			final String name = names[i];
			View listen = findViewById(listenIds[i]);
			// Each button replays its own voice and is removed from the layout when that name is
			// empty.
			listen.setVisibility(TextUtils.isEmpty(name) ? View.GONE : View.VISIBLE);
			listen.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					playVoice(name);
				}
			});
		}

		// 閉じる
		TextView close = (TextView) findViewById(R.id.answerCloseTextView);
		// The context must be a FragmentActivity, or this cast throws ClassCastException.
		close.setText(LocalizationManager.getInstance((FragmentActivity) context).localize("183", lang));
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * filesのsounds/にある音声を再生する. 無い場合はassetsのsounds/training/の音声を再生する.
	 */
	private void playVoice(String name) {
		// Releasing first keeps at most one player alive, so tapping a voice button stops any
		// voice that is still playing.
		releaseVoice();
		if (TextUtils.isEmpty(name)) {
			return;
		}
		voicePlayer = new MediaPlayer();
		voicePlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		try {
			File file = new File(context.getFilesDir(), "sounds/" + name);
			if (file.isFile()) {
				FileInputStream in = new FileInputStream(file);
				try {
					// The player does not need the stream after setDataSource returns, so closing
					// it here does not cut playback.
					voicePlayer.setDataSource(in.getFD());
				} finally {
					in.close();
				}
			} else {
				// A missing asset makes openFd throw IOException, which is caught below. The
				// offset and length pick this asset out of the package file.
				AssetFileDescriptor fd = context.getAssets().openFd("sounds/training/" + name);
				try {
					voicePlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				} finally {
					fd.close();
				}
			}
			// prepare loads the audio synchronously on the calling thread before start begins
			// playback.
			voicePlayer.prepare();
			voicePlayer.start();
		} catch (IOException e) {
			Logger.error("failed load voice file. file = " + name, e);
			// On any load failure the half-built player is released, so voicePlayer is null again.
			releaseVoice();
		} catch (IllegalStateException e) {
			Logger.error("failed load voice file. file = " + name, e);
			releaseVoice();
		}
	}

	private void releaseVoice() {
		if (voicePlayer != null) {
			voicePlayer.release();
			voicePlayer = null;
		}
	}
}
