/*
 * Derives the model answer of one question from its choices and grades answer maps against it. The
 * constructor keeps only the choices with a non-zero answerNo, sorted by answerNo, and the other
 * methods just read that array.
 */
package com.garrebex.vlj.training;

import com.garrebex.vlj_g_b1.training.database.TrainingNormalChoice;
import com.garrebex.vlj_g_b1.training.database.TrainingRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * 通常演習の模範解答.
 */
public class TrainingQuiz {

	/** 正解の選択肢（解答欄の番号順）. */
	private TrainingNormalChoice[] correctChoices;

	/**
	 * 問題データの選択肢のうち、解答欄の番号（answerNo）が0でないものを模範解答とする.
	 *
	 * @param record 問題データ
	 */
	public TrainingQuiz(TrainingRecord record) {
		List<TrainingNormalChoice> corrects = new ArrayList<TrainingNormalChoice>();
		for (TrainingNormalChoice choice : record.getChoices()) {
			if (choice.getAnswerNo() != 0) {
				corrects.add(choice);
			}
		}
		// Sorts by box number in ascending order, so choices numbered 2 and 1 end up as [box 1,
		// box 2].
		Collections.sort(corrects, new Comparator<TrainingNormalChoice>() {
			@Override
			public int compare(TrainingNormalChoice a, TrainingNormalChoice b) {
				return a.getAnswerNo() - b.getAnswerNo();
			}
		});
		correctChoices = corrects.toArray(new TrainingNormalChoice[corrects.size()]);
	}

	/** 正解の選択肢を解答欄の番号順に返す. */
	public TrainingNormalChoice[] getCorrectChoices() {
		return correctChoices;
	}

	/**
	 * 使う解答欄の数を返す. 単一選択（正解の選択肢が1つ）では解答欄1と2のどちらかを選ぶので2,
	 * それ以外は正解の選択肢の数（解答欄ごとに1つ）.
	 */
	public int getAnswerCount() {
		// One correct choice gives 2, because the learner picks one of both boxes; zero gives 0
		// and two give 2.
		return correctChoices.length == 1 ? 2 : correctChoices.length;
	}

	/**
	 * 解答が正解かどうか.
	 *
	 * @param chosenNos 解答欄の番号 → 置かれた選択肢のID
	 * @return 全ての正解の選択肢が、その番号の解答欄に置かれていればtrue
	 */
	public boolean isCorrect(Map<Integer, Integer> chosenNos) {
		// Example: correct ids are 7 for box 1 and 3 for box 2. {1:7, 2:3} is correct, while {1:3,
		// 2:7} and {1:7} are not.
		if (chosenNos.size() != correctChoices.length) {
			return false;
		}
		for (TrainingNormalChoice choice : correctChoices) {
			Integer chosenId = chosenNos.get(choice.getAnswerNo());
			if (chosenId == null || chosenId.intValue() != choice.getId()) {
				return false;
			}
		}
		return true;
	}
}
