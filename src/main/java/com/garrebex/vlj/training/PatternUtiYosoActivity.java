/*
 * Reuses the whole PatternNormalActivity screen and changes only where the question record comes
 * from, looking it up with findUtiYosoTraining by the activity's training id.
 */
package com.garrebex.vlj.training;

import com.garrebex.vlj_g_b1.training.database.TrainingDatabase;
import com.garrebex.vlj_g_b1.training.database.TrainingRecord;

/**
 * ウチ・ヨソ演習の処理. 通常演習と同じ画面（activity_pattern_normal）で、問題データを training_utiyoso /
 * training_utiyoso_choice から読み込む.
 */
public class PatternUtiYosoActivity extends PatternNormalActivity {

	@Override
	protected TrainingRecord findTraining(TrainingDatabase dao) {
		return dao.findUtiYosoTraining(getTrainingId());
	}
}
