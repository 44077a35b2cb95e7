package com.garrebex.vlj.training;

/**
 * 解答ダイアログ（TrainingAnswerDialog）を閉じた時に通知を受けるインターフェース
 */
public interface AnswerCallback {

	/**
	 * 解答ダイアログが閉じられた時に呼び出される。
	 *
	 * @param isCorrect
	 *            正解の解答ダイアログだった場合はtrue（解答をリセットする）、不正解の場合はfalse（結果表示を閉じる）
	 */
	void onResultDialogClosed(boolean isCorrect);
}
