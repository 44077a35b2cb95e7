/*
 * Keeps all answer placing, grading and reset behaviour of PatternNormalFragment and only swaps
 * the lookup to findUtiYosoTraining for the trainingId taken from the fragment arguments.
 */
package com.garrebex.vlj.training;

import com.garrebex.vlj_g_b1.training.database.TrainingDatabase;
import com.garrebex.vlj_g_b1.training.database.TrainingRecord;

/**
 * ウチ・ヨソ演習のフラグメント（PatternTrainingActivityのページ）。通常演習のフラグメントと同じ画面で、問題データを
 * training_utiyoso / training_utiyoso_choice から読み込む。
 */
public class PatternUtiYosoFragment extends PatternNormalFragment {

	@Override
	protected TrainingRecord findTraining(TrainingDatabase db, int trainingId) {
		return db.findUtiYosoTraining(trainingId);
	}
}
