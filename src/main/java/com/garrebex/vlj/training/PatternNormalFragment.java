/*
 * Drives one page of an answer-placing exercise. The learner selects one of two answer boxes, then
 * taps one of up to four choices to move it into that box; tapping a filled box sends its choice
 * back. onActivityCreated loads the question through findTraining, builds a TrainingQuiz from it
 * and wires the choice and answer views. After that, chosenNo and placedChoices hold all the
 * answer state, which the tap handlers, updateAnswers and checkAnswer share. checkAnswer grades
 * that state, shows the result and records it, and resetAnswers empties it again, including each
 * time the page is hidden or shown.
 */
package com.garrebex.vlj.training;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrebex.vlj_common.locale.LocaleProvider;
import com.garrebex.vlj_common.util.Logger;
import com.garrebex.vlj_common.view.TextViewAutoResizeFont;
import com.garrebex.vlj_g_b1.TopActivity;
import com.garrebex.vlj_g_b1.TrainingList1Activity;
import com.garrebex.vlj_g_b1.localization.LocalizationManager;
import com.garrebex.vlj_g_b1.training.database.TrainingDatabase;
import com.garrebex.vlj_g_b1.training.database.TrainingNormalChoice;
import com.garrebex.vlj_g_b1.training.database.TrainingRecord;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import jp.co.nttls.vlj.g.b2.R;

/**
 * 通常演習のフラグメント（PatternTrainingActivityのページ）。
 * 解答欄をタップして選び、選択肢をタップするとその解答欄に置かれる。置かれた解答欄をタップすると選択肢が戻る。
 */
public class PatternNormalFragment extends TrainingFragment {

	/**
	 * Both values come from the fragment arguments in onCreateView. trainingId selects the
	 * question in findTraining, and both ids are passed to recordAnswer with each graded answer.
	 */
	private int lessonId;
	private int trainingId;

	/** 模範解答 */
	private TrainingQuiz quiz;
	/** 選択肢 */
	private TrainingNormalChoice[] choices;
	/** 単一選択（正解の選択肢が1つ）の場合は、選んだ解答欄の番号で判定する */
	private boolean isSingleChoice;
	/** 選択中の解答欄の番号（1 or 2, 選択されていない場合は0） */
	private int chosenNo;
	/** 解答欄の番号 → 置かれた選択肢のインデックス */
	private Map<Integer, Integer> placedChoices = new HashMap<Integer, Integer>();

	/** 問題データを取得する。 */
	protected TrainingRecord findTraining(TrainingDatabase db, int trainingId) {
		return db.findTraining(trainingId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View content = inflater.inflate(R.layout.fragment_pattern_normal, null);

		Bundle args = getArguments();
		lessonId = args.getInt("lessonId");
		trainingId = args.getInt("trainingId");
		currentPage = args.getInt("page");

		return content;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The page label is one-based over the row count of TrainingList1Activity.rows; for
		// example, page 0 with 12 rows shows 1/12.
		int pageCount = TrainingList1Activity.rows.size();
		((TextView) findView(R.id.text_paging)).setText(String.format("%d/%d", currentPage + 1, pageCount));

		// While the incorrect-result frame is visible, any touch on the page closes it through
		// onAnswerDialogDismissed. Returning false lets the touch carry on to other handlers.
		findView(R.id.touchLayout).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (findView(R.id.resultNGFrameLayout).getVisibility() == View.VISIBLE) {
					onAnswerDialogDismissed();
				}
				return false;
			}
		});

		TrainingDatabase db = null;
		try {
			db = new TrainingDatabase(getActivity());
			TrainingRecord training = findTraining(db, trainingId);
			// Without a question record the activity is finished and setup stops here, so quiz and
			// choices stay null.
			if (training == null) {
				Logger.warn("training not found.");
				getActivity().finish();
				return;
			}
			Logger.info("trainings = " + training.toString());

			quiz = new TrainingQuiz(training);
			choices = training.getChoices();
			// Single choice means exactly one choice has a non-zero answerNo. That switches
			// checkAnswer and placeChoice to their box-number rules.
			isSingleChoice = quiz.getCorrectChoices().length == 1;

			// setUpChoices hides all four choice layouts before resetAnswers shows the used ones,
			// so this order has to be kept.
			loadQuestionImage(training.getImageFile());
			setUpChoices();
			setUpAnswers();
			resetAnswers();

			// 解答ダイアログ・正解時の音声（通常演習の画面と同じ値）
			wordText = training.getExplanation();
			// wordText and voiceFileName are inherited fields. With single choice, getAnswer gets
			// the correct box number; otherwise it gets 0.
			voiceFileName = training.getAnswer(isSingleChoice ? quiz.getCorrectChoices()[0].getAnswerNo() : 0);
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Runs on every hide and show, so coming back to a page starts again with empty boxes.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		// 解答をリセットする。
		resetAnswers();
	}

	@Override
	public void onResume() {
		super.onResume();

		// The label language is the saved select_lang setting, or the device locale's language
		// when none is saved; only "ja" gets the image label.
		String lang = getActivity().getSharedPreferences("grammer", Context.MODE_PRIVATE)
				.getString("select_lang", LocaleProvider.getLocale().getLanguage());
		ImageView image = (ImageView) findView(R.id.image_pencil);
		TextViewAutoResizeFont text = (TextViewAutoResizeFont) findView(R.id.pencil_text);
		// 日本語は画像、その他の言語はアイコン付きのテキスト
		if ("ja".equals(lang)) {
			image.setImageResource(R.drawable.img_training_reibunwo);
			image.setVisibility(View.VISIBLE);
			text.setText("");
			text.setVisibility(View.GONE);
		} else {
			image.setVisibility(View.GONE);
			text.setText(LocalizationManager.getInstance(getActivity()).localize("81", lang));
			text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.img_training_reibunwo_icon, 0, 0, 0);
			text.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 解答を判定する。
	 */
	public void checkAnswer() {
		boolean isCorrect = false;
		// Example: if the one correct choice has answerNo 2, the answer is correct exactly when
		// box 2 is the selected box.
		if (isSingleChoice) {
			// 単一選択ならば選択中の解答欄の番号が正解の番号かどうか
			isCorrect = quiz.getCorrectChoices()[0].getAnswerNo() == chosenNo;
		} else if (quiz.getAnswerCount() == placedChoices.size()) {
			// 全ての解答欄が埋まっている場合のみ、解答欄の番号 → 選択肢のIDで判定する
			Map<Integer, Integer> chosenIds = new HashMap<Integer, Integer>();
			// Turns choice indexes into choice ids, e.g. {1:0, 2:3} becomes {1: id of choices[0],
			// 2: id of choices[3]}, the form TrainingQuiz.isCorrect compares.
			for (Map.Entry<Integer, Integer> entry : placedChoices.entrySet()) {
				chosenIds.put(entry.getKey(), choices[entry.getValue()].getId());
			}
			isCorrect = quiz.isCorrect(chosenIds);
		}

		if (isCorrect) {
			showAnswerDialog();
		} else {
			showIncorrectResult();
		}
		recordAnswer(lessonId, trainingId, isCorrect);
	}

	/**
	 * 解答を全て戻し、問題を再開する。
	 */
	public void resetAnswers() {
		placedChoices.clear();
		// Single choice starts with no box selected, so the learner must pick box 1 or 2 first.
		// With several boxes, box 1 is selected, so the first choice tap fills it.
		chosenNo = isSingleChoice ? 0 : 1;
		// If any choice text is empty, every choice layout stays invisible, so no choice can be
		// tapped into a box.
		for (int i = 0; i < choices.length && i < 4; i++) {
			findView(getChoiceLayoutId(i)).setVisibility(hasAllChoiceTexts() ? View.VISIBLE : View.INVISIBLE);
		}
		updateAnswers();
		resumeQuestion();
	}

	private void setUpChoices() {
		for (int i = 0; i < 4; i++) {
			View choiceLayout = findView(getChoiceLayoutId(i));
			choiceLayout.setVisibility(View.INVISIBLE);
			if (i >= choices.length) {
				continue;
			}
			final int index = i;
			loadHtml((WebView) choiceLayout.findViewById(getChoiceWebId(i)), choices[i].getText());
			choiceLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					placeChoice(index);
				}
			});
		}
	}

	private void setUpAnswers() {
		for (int no = 1; no <= 2; no++) {
			final int answerNo = no;
			View answerLayout = findView(getAnswerLayoutId(no));
			loadHtml((WebView) answerLayout.findViewById(getAnswerWebId(no)), "");
			answerLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					chooseAnswer(answerNo);
				}
			});
		}
		// 解答欄が1つの場合は解答欄2を隠す
		findView(R.id.layout_answer_2).setVisibility(quiz.getAnswerCount() <= 1 ? View.INVISIBLE : View.VISIBLE);
	}

	/**
	 * 解答欄がタップされた時の処理。選択肢が置かれていれば元に戻し、その解答欄を選択中にする。
	 */
	private void chooseAnswer(int answerNo) {
		// Tapping a filled box returns its choice to the choice area and makes that box the
		// selected one, ready for another choice.
		Integer placed = placedChoices.remove(answerNo);
		if (placed != null) {
			findView(getChoiceLayoutId(placed)).setVisibility(View.VISIBLE);
		}
		chosenNo = answerNo;
		updateAnswers();
	}

	/**
	 * 選択肢がタップされた時の処理。選択中の解答欄が空いていれば置き、複数選択ならもう一方の解答欄を選択中にする。
	 */
	private void placeChoice(int index) {
		// Ignored when no box is selected or the selected box already holds a choice, so a box
		// never holds two choices.
		if (chosenNo == 0 || placedChoices.containsKey(chosenNo)) {
			return;
		}
		placedChoices.put(chosenNo, index);
		findView(getChoiceLayoutId(index)).setVisibility(View.INVISIBLE);
		if (!isSingleChoice) {
			int otherNo = chosenNo == 1 ? 2 : 1;
			// Example: after box 1 is filled, box 2 is selected if it is still empty and fewer
			// than getAnswerCount boxes are filled. Once both are filled, no box is selected until
			// one is tapped.
			chosenNo = (placedChoices.size() < quiz.getAnswerCount() && !placedChoices.containsKey(otherNo)) ? otherNo : 0;
		}
		updateAnswers();
	}

	/**
	 * 解答欄の表示（置かれた選択肢・背景・選択中かどうか）を更新する。
	 */
	private void updateAnswers() {
		for (int no = 1; no <= 2; no++) {
			View answerLayout = findView(getAnswerLayoutId(no));
			Integer placed = placedChoices.get(no);
			WebView answerWeb = (WebView) answerLayout.findViewById(getAnswerWebId(no));
			// An emptied box keeps its old HTML but its WebView is hidden, so HTML is loaded only
			// for placed choices.
			if (placed != null) {
				loadHtml(answerWeb, choices[placed].getText());
			}
			answerWeb.setVisibility(placed != null ? View.VISIBLE : View.INVISIBLE);

			ImageView answerImage = (ImageView) answerLayout.findViewById(no == 1 ? R.id.img_answer_1 : R.id.img_answer_2);
			if (no == 1) {
				answerImage.setBackgroundResource(placed != null ? R.drawable.btn_training_1_left : R.drawable.training_normal_answer_1);
			} else {
				answerImage.setBackgroundResource(placed != null ? R.drawable.btn_training_2_left : R.drawable.training_normal_answer_2);
			}
			answerImage.setSelected(no == chosenNo);
			answerImage.setAlpha(no == chosenNo ? 1.0f : 0.6f);
		}
	}

	/** 選択肢のテキストが1つでも空の場合は選択肢を全て表示しない（通常演習の画面と同じ） */
	private boolean hasAllChoiceTexts() {
		for (TrainingNormalChoice choice : choices) {
			if (TextUtils.isEmpty(choice.getText())) {
				return false;
			}
		}
		return true;
	}

	private void loadHtml(WebView webView, String html) {
		webView.loadDataWithBaseURL(null, "<html><body style=\"margin:0;padding:0;text-align:center;color:#000000;\">"
				+ html + "</body></html>", "text/html", "UTF-8", null);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		// タップは親の解答欄・選択肢のクリックとして扱う
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The WebView consumes every touch and, on finger up, clicks its direct parent, so
				// the click listener of the surrounding choice or answer layout handles the tap.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					ViewParent parent = v.getParent();
					if (parent instanceof ViewGroup) {
						((ViewGroup) parent).performClick();
					}
				}
				return true;
			}
		});
	}

	/**
	 * 問題の画像を読み込む。
	 */
	private void loadQuestionImage(String filename) {
		InputStream in = null;
		try {
			// Promotion builds read the image from the packaged assets; other builds read it from
			// images/ in the app's files directory.
			if (TopActivity.isPromo) {
				in = getActivity().getAssets().open("images/training_promotion/" + filename);
			} else {
				in = new FileInputStream(new File(getActivity().getFilesDir(), "images/" + filename));
			}
			((ImageView) findView(R.id.image_training_question)).setImageBitmap(BitmapFactory.decodeStream(in));
		} catch (IOException e) {
			// On a read error the question image is left unset; the stream is still closed in
			// finally.
			Logger.error("failed open image file.", e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Logger.error("failed close image file.", e);
				}
			}
		}
	}

	private static int getChoiceLayoutId(int index) {
		// Maps choice index 0 to 3 to its layout id; any other index throws
		// ArrayIndexOutOfBoundsException.
		return new int[] { R.id.layout_choice_1, R.id.layout_choice_2, R.id.layout_choice_3, R.id.layout_choice_4 }[index];
	}

	private static int getChoiceWebId(int index) {
		return new int[] { R.id.web_choice_1, R.id.web_choice_2, R.id.web_choice_3, R.id.web_choice_4 }[index];
	}

	private static int getAnswerLayoutId(int no) {
		return no == 1 ? R.id.layout_answer_1 : R.id.layout_answer_2;
	}

	private static int getAnswerWebId(int no) {
		return no == 1 ? R.id.web_answer_1 : R.id.web_answer_2;
	}
}
