/*
 * Reads a lesson's trainings and the data of each question type from grammar_memorization.sqlite,
 * turning query rows into plain value objects. Each reader asks the helper for a readable
 * database, runs a parameterised rawQuery, walks the cursor and closes it in a finally block, so a
 * failing getter still releases it. Several queries join grammar_memorization, the user's answer
 * state, so their results reflect that table at call time. Array readers return an empty array
 * when nothing matches, and the single-record finders return null.
 */
package com.garrebex.vlj_g_b1.training.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garrebex.vlj_g_b1.bean.TrainingBean;
import com.garrebex.vlj_g_b1.database.GrammarDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 練習問題 (training tables) を grammar_memorization.sqlite から読み込む。
 */
public class TrainingDatabase {

	/**
	 * Shared by every query; db() asks it for a readable database on each call rather than holding
	 * one open.
	 */
	private SQLiteOpenHelper helper;

	public TrainingDatabase(Context context) {
		helper = new GrammarDatabaseHelper(context, "grammar_memorization.sqlite");
	}

	public void close() {
		helper.close();
	}

	/**
	 * レッスンの練習問題一覧。
	 */
	public Training[] getTrainings(int lessonId) {
		// Ordering by sort and then id keeps the list order stable when several rows share a sort
		// value.
		Cursor c = db().rawQuery("SELECT id, lesson_id, type, training_name, training_name_e FROM training"
				+ " WHERE lesson_id = ? ORDER BY sort, id", args(lessonId));
		List<Training> trainings = new ArrayList<Training>();
		try {
			while (c.moveToNext()) {
				trainings.add(new Training(c.getInt(0), c.getInt(1), c.getInt(2), c.getString(3), c.getString(4)));
			}
		} finally {
			c.close();
		}
		return trainings.toArray(new Training[trainings.size()]);
	}

	/**
	 * 選択された章 (comma-joined lesson_group ids) の、指定された問題形式の練習問題一覧と解答状態。
	 */
	public ArrayList<TrainingBean> getTrainings(String chapterIds, String questionFormatId) {
		ArrayList<TrainingBean> beans = new ArrayList<TrainingBean>();
		List<String> args = new ArrayList<String>();
		// The format id is added first because its placeholder comes before the IN placeholders in
		// the SQL, and bound values are matched to ? marks by position.
		args.add(questionFormatId);
		StringBuilder in = new StringBuilder();
		// A null list becomes "", whose split gives one empty element that is skipped, as are
		// blank entries. For example, "3, 5," builds "?,?" with args [format, "3", "5"].
		for (String id : (chapterIds == null ? "" : chapterIds).split(",")) {
			if (id.trim().length() > 0) {
				in.append(in.length() == 0 ? "?" : ",?");
				args.add(id.trim());
			}
		}
		// No chapter id means no rows can match, so the empty list is returned without querying.
		if (in.length() == 0) {
			return beans;
		}
		// Only placeholders are joined into the SQL, and the values stay bound. The LEFT JOIN
		// keeps trainings that have no answer row, and IFNULL turns their state into 0. The inner
		// joins drop trainings whose lesson or lesson group row is missing.
		Cursor c = db().rawQuery("SELECT t.id, t.lesson_id, t.training_name, t.type, IFNULL(m.is_learned, 0)"
				+ " FROM training t INNER JOIN lesson l ON l.id = t.lesson_id"
				+ " INNER JOIN lesson_group g ON g.id = l.lesson_group_id"
				+ " LEFT JOIN grammar_memorization m ON m.lesson_id = t.lesson_id AND m.training_id = t.id"
				+ " WHERE t.question_format_id = ? AND l.lesson_group_id IN (" + in + ")"
				+ " ORDER BY g.sort, l.sort, t.sort, t.id", args.toArray(new String[args.size()]));
		try {
			while (c.moveToNext()) {
				TrainingBean bean = new TrainingBean();
				bean.id = c.getLong(0);
				bean.lessonId = c.getLong(1);
				bean.trainingName = c.getString(2);
				bean.type = c.getInt(3);
				bean.isLearned = c.getInt(4);
				beans.add(bean);
			}
		} finally {
			c.close();
		}
		return beans;
	}

	/**
	 * 通常問題 (type 1)。 Null when the training has no training_normal row.
	 */
	public TrainingRecord findTraining(int trainingId) {
		return findRecord("training_normal", "training_normal_choice", trainingId);
	}

	/**
	 * ウチ・ヨソ問題 (type 4)。 Null when the training has no training_utiyoso row.
	 */
	public TrainingRecord findUtiYosoTraining(int trainingId) {
		return findRecord("training_utiyoso", "training_utiyoso_choice", trainingId);
	}

	/**
	 * Serves both type-1 and type-4 lookups. The table names are concatenated into the SQL, so
	 * they come only from the two finders' fixed strings. The choices are read first and are
	 * discarded if the training has no row in the type table.
	 */
	private TrainingRecord findRecord(String table, String choiceTable, int trainingId) {
		Cursor c = db().rawQuery("SELECT id, text, answer_no FROM " + choiceTable
				+ " WHERE training_id = ? ORDER BY sort, id", args(trainingId));
		List<TrainingNormalChoice> choices = new ArrayList<TrainingNormalChoice>();
		try {
			while (c.moveToNext()) {
				choices.add(new TrainingNormalChoice(c.getInt(0), c.getString(1), c.getInt(2)));
			}
		} finally {
			c.close();
		}
		// The variable is reused for the second cursor only after the first one has been closed.
		c = db().rawQuery("SELECT t.lesson_id, t.title, t.explanation, n.image_file, n.sound_file, n.movie_file,"
				+ " n.answer1_voice, n.answer2_voice FROM training t INNER JOIN " + table + " n ON n.training_id = t.id"
				+ " WHERE t.id = ?", args(trainingId));
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			return new TrainingRecord(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4),
					c.getString(5), c.getString(6), c.getString(7),
					choices.toArray(new TrainingNormalChoice[choices.size()]));
		} finally {
			c.close();
		}
	}

	/**
	 * 時制問題 (type 2)。 Null when the training has no training_tense row.
	 */
	public TenseTraining findTenseTraining(int trainingId) {
		// The choices are loaded before the main row, as in findRecord, and the result is null
		// when training_tense has no row.
		Cursor c = db().rawQuery("SELECT id, text, answer_no, type FROM training_tense_choice"
				+ " WHERE training_id = ? ORDER BY sort, id", args(trainingId));
		List<TrainingTenseChoice> choices = new ArrayList<TrainingTenseChoice>();
		try {
			while (c.moveToNext()) {
				choices.add(new TrainingTenseChoice(c.getInt(0), c.getString(1), c.getInt(2), c.getInt(3)));
			}
		} finally {
			c.close();
		}
		c = db().rawQuery("SELECT t.lesson_id, t.title, t.explanation, n.word_type, n.voice_file_name,"
				+ " n.answer1_flag, n.answer2_flag, n.answer3_flag, n.answer4_flag, n.answer5_flag, n.answer6_flag,"
				+ " n.answer7_flag FROM training t INNER JOIN training_tense n ON n.training_id = t.id WHERE t.id = ?",
				args(trainingId));
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			// answer1_flag..answer7_flag are columns 5..11, so flags[0] holds answer1_flag and
			// flags[6] holds answer7_flag.
			int[] flags = new int[7];
			for (int i = 0; i < flags.length; i++) {
				flags[i] = c.getInt(5 + i);
			}
			return new TenseTraining(c.getInt(0), c.getString(1), c.getString(2), c.getInt(3), c.getString(4), flags,
					choices.toArray(new TrainingTenseChoice[choices.size()]));
		} finally {
			c.close();
		}
	}

	/**
	 * 重箱問題 (type 3) のカード一覧, ordered by page. Empty when there is none.
	 */
	public TrainingJubako[] getJubakoTrainings(int trainingId) {
		// The voice is looked up once and copied into every card, because each TrainingJubako
		// carries the training-wide data.
		String voice = getVoiceFileName(trainingId);
		// The LEFT JOIN on card keeps cards whose card_id has no card row, giving a null image
		// name. Ordering by page first keeps each page's cards together and in sort order.
		Cursor c = db().rawQuery("SELECT j.id, j.page, j.row_no, j.column_no, j.type, j.text, j.html_text,"
				+ " j.card_id, c.image_file_name, t.lesson_id, t.title, t.explanation"
				+ " FROM training_jubako j INNER JOIN training t ON t.id = j.training_id"
				+ " LEFT JOIN card c ON c.id = j.card_id WHERE j.training_id = ? ORDER BY j.page, j.sort, j.id",
				args(trainingId));
		List<TrainingJubako> jubakos = new ArrayList<TrainingJubako>();
		try {
			while (c.moveToNext()) {
				jubakos.add(new TrainingJubako(c.getInt(0), c.getInt(1), c.getInt(2), c.getInt(3), c.getInt(4),
						c.getString(5), c.getString(6), new Card(c.getInt(7), c.getString(8)), c.getInt(9),
						c.getString(10), c.getString(11), voice));
			}
		} finally {
			c.close();
		}
		return jubakos.toArray(new TrainingJubako[jubakos.size()]);
	}

	/**
	 * 重箱問題の音声ファイル名。 Null when there is none.
	 */
	public String getVoiceFileName(int trainingId) {
		Cursor c = db().rawQuery("SELECT voice_file_name FROM training_jubako_sound WHERE training_id = ?",
				args(trainingId));
		try {
			// Only the first row is used if a training has several sound rows.
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/**
	 * レッスンの正解済み (is_learned = 1) の練習問題数。
	 */
	public int getLearnedCount(int lessonId) {
		// Only trainings with a joined row whose is_learned is exactly 1 are counted; state 2 and
		// missing rows are not.
		return count("SELECT COUNT(*) FROM training t INNER JOIN grammar_memorization m"
				+ " ON m.lesson_id = t.lesson_id AND m.training_id = t.id WHERE t.lesson_id = ? AND m.is_learned = 1",
				String.valueOf(lessonId));
	}

	/**
	 * 問題形式の練習問題数。
	 */
	public int getQuestionCount(String questionFormatId) {
		return count("SELECT COUNT(*) FROM training WHERE question_format_id = ?", questionFormatId);
	}

	/**
	 * 問題形式の解答状態: 1 every training correct, 2 some answered, 0 none.
	 */
	public int getLearnedState(String questionFormatId) {
		// COUNT(*) counts every training of the format. Each SUM adds up a comparison that is 1
		// when it holds. Trainings with no answer row get NULL from the LEFT JOIN, so they add
		// nothing.
		Cursor c = db().rawQuery("SELECT COUNT(*), SUM(m.is_learned = 1), SUM(m.is_learned IN (1, 2))"
				+ " FROM training t LEFT JOIN grammar_memorization m"
				+ " ON m.lesson_id = t.lesson_id AND m.training_id = t.id WHERE t.question_format_id = ?",
				new String[] {questionFormatId});
		try {
			// An empty format returns 0 here. Without this check, 0 learned equalling 0 trainings
			// would report it as all correct.
			if (!c.moveToFirst() || c.getInt(0) == 0) {
				return 0;
			}
			// Example: with 5 trainings all at 1 the result is 1. With 5 trainings, two at 2 and
			// none at 1, the result is 2. With no answers at all the result is 0.
			if (c.getInt(1) == c.getInt(0)) {
				return 1;
			}
			return c.getInt(2) > 0 ? 2 : 0;
		} finally {
			c.close();
		}
	}

	/**
	 * Runs a one-argument COUNT query and returns 0 if no row comes back.
	 */
	private int count(String sql, String arg) {
		Cursor c = db().rawQuery(sql, new String[] {arg});
		try {
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	private SQLiteDatabase db() {
		return helper.getReadableDatabase();
	}

	private static String[] args(int id) {
		return new String[] {String.valueOf(id)};
	}
}
