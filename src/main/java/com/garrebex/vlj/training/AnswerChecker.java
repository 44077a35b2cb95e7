/*
 * Decides whether a set of placements on one page is fully correct by comparing it against the
 * expected jubakos. countAnswerable gives the number of cells on a page that must be filled;
 * isAnswerCorrect first requires the answer map to have exactly that size, then checks each such
 * cell's jubako id against the map entry keyed by its row and column.
 */
package com.garrebex.vlj.training;

import com.garrebex.vlj_common.util.Logger;
import com.garrebex.vlj_g_b1.training.database.TrainingJubako;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 答えのチェック用クラス
 */
public class AnswerChecker {

	/**
	 * Filled once in the constructor, keeping the order of the given array; both methods read it.
	 */
	private List<TrainingJubako> jubakos;

	public AnswerChecker(TrainingJubako jubakos[]) {
		this.jubakos = new ArrayList<TrainingJubako>();
		for (TrainingJubako j : jubakos) {
			this.jubakos.add(j);
		}
	}

	/**
	 * 指定したページ（position）で答える必要のある重箱が何個あるのかを返す
	 *
	 * @return　答える必要のある重箱の数
	 */
	public int countAnswerable(int position) {
		int answerable = 0;
		for (TrainingJubako j : jubakos) {
			// Jubakos with row 0 or column 0 are not cells to fill, so a page with jubakos at
			// (1,2), (0,3) and (2,0) counts 1.
			if (j.getPage() == position && !(j.getRow() == 0 || j.getColumn() == 0)) {
				answerable++;
			}
		}

		return answerable;
	}

	/**
	 * 渡された答えが正解かどうかを返す。
	 *
	 * 答えの数は答える必要のある重箱の数と一致しなくてはいけない（答えられる場所を全て埋めなくてはいけない）。
	 *
	 * @param answer
	 *            答えが入っているMap
	 * @return 正解ならtrue;そうでなければfalse
	 */
	public boolean isAnswerCorrect(int position,
			Map<List<Integer>, Integer> answer) {
		Logger.debug("answer = " + answer);
		// Together with the loop below, this accepts only a map whose size matches the required
		// count and whose required cells all match.
		if (answer.size() != countAnswerable(position)) {
			Logger.info("not selected all answer");
			return false;
		}

		for (TrainingJubako j : jubakos) {
			if (j.getPage() != position || j.getRow() == 0 || j.getColumn() == 0) {
				continue;
			}
			Logger.debug("jubako = " + j);

			// The map key is a two-element list (row, column); List equality compares elements, so
			// any list with the same two values finds the entry.
			List<Integer> index = Arrays.asList(j.getRow(), j.getColumn());
			Integer answerJubakoId = answer.get(index);

			Logger.debug("answerJubakoId = " + answerJubakoId);
			// A required cell with no entry, or with a different jubako id, makes the whole answer
			// wrong.
			if (answerJubakoId == null || answerJubakoId != j.getJubakoId()) {
				return false;
			}
		}

		return true;
	}

}
