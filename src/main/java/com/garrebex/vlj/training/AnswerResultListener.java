package com.garrebex.vlj.training;

/**
 * 解答ダイアログを閉じた時、結果表示を閉じる処理をhideResultViews()の代わりに行うリスナ
 */
public interface AnswerResultListener {

	/**
	 * 解答ダイアログが閉じられ、結果表示を閉じる時に呼び出される。
	 */
	void onAnswerResult();
}
