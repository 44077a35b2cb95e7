/*
 * Keeps the user's answer state per (lesson, training) in grammar_memorization, and a queue of
 * answers waiting to be uploaded in user_data_upload_grammar_memorization, both in the same file
 * the training reader opens. initialize creates both tables if they are absent, so it has to run
 * on a fresh file before the other methods. Answering changes the state row and the matching
 * history row; clearHistory empties the queue once it has been sent, and insertTraining writes the
 * server's state over the local one.
 */
package com.garrebex.vlj_g_b1.training.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garrebex.vlj_common.connection.bean.TrainingList;
import com.garrebex.vlj_g_b1.database.GrammarDatabaseHelper;
import com.garrebex.vlj_g_b1.database.GrammarMemorization;

import java.util.ArrayList;

/**
 * 解答状態 (grammar_memorization) と送信待ちの解答履歴 (user_data_upload_grammar_memorization) を扱う。
 */
public class TrainingDatabase2 {

	private static final String MEMORIZATION = "grammar_memorization";
	private static final String HISTORY = "user_data_upload_grammar_memorization";

	private SQLiteOpenHelper helper;

	public TrainingDatabase2(Context context) {
		helper = new GrammarDatabaseHelper(context, "grammar_memorization.sqlite");
	}

	public void close() {
		helper.close();
	}

	/**
	 * Creates the user tables when they are missing.
	 */
	public void initialize() {
		SQLiteDatabase db = helper.getWritableDatabase();
		// The composite primary key allows one state row per training. A second plain insert for
		// the same pair fails instead of adding a row.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + MEMORIZATION + " (lesson_id INTEGER NOT NULL,"
				+ " training_id INTEGER NOT NULL, is_learned INTEGER NOT NULL DEFAULT 0,"
				+ " PRIMARY KEY (lesson_id, training_id))");
		// The INTEGER PRIMARY KEY id is assigned on insert and gives the queue order that
		// getTrainingList reads. flag defaults to 0 and is never written by this class.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + HISTORY + " (id INTEGER PRIMARY KEY,"
				+ " lesson_id INTEGER NOT NULL, training_id INTEGER NOT NULL, is_learned INTEGER NOT NULL,"
				+ " flag INTEGER NOT NULL DEFAULT 0)");
	}

	/**
	 * サーバーの解答状態を保存する (replaces the local state of that training).
	 */
	public void insertTraining(int lessonId, int trainingId, int learned) {
		// CONFLICT_REPLACE deletes an existing row with the same (lesson_id, training_id) and
		// inserts the new one, so the server value wins.
		helper.getWritableDatabase().insertWithOnConflict(MEMORIZATION, null,
				values(lessonId, trainingId, learned), SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * 送信待ちの解答履歴。
	 */
	public ArrayList<TrainingList> getTrainingList() {
		ArrayList<TrainingList> list = new ArrayList<TrainingList>();
		// ORDER BY id returns the oldest queued answer first. The args are null because the query
		// has no placeholders.
		Cursor c = helper.getReadableDatabase().rawQuery(
				"SELECT lesson_id, training_id, is_learned FROM " + HISTORY + " ORDER BY id", null);
		try {
			while (c.moveToNext()) {
				TrainingList training = new TrainingList();
				training.setTraining_lesson_id(c.getInt(0));
				training.setTraining_id(c.getInt(1));
				training.setTraining_learned(c.getInt(2));
				list.add(training);
			}
		} finally {
			c.close();
		}
		return list;
	}

	/**
	 * レッスンの解答状態: 1 if any training is correct, else 2 if any is incorrect, else 0. Null when the
	 * lesson has no record.
	 */
	public GrammarMemorization getMemorization(int lessonId) {
		// Rows with is_learned = 1 sort first, then those with 2, and LIMIT 1 keeps the top one.
		// For example, rows 0,2,1 give 1, rows 0,2 give 2, and rows 0 give 0. The training id is 0
		// because the result stands for the whole lesson.
		Cursor c = helper.getReadableDatabase().rawQuery("SELECT is_learned FROM " + MEMORIZATION
				+ " WHERE lesson_id = ? ORDER BY is_learned = 1 DESC, is_learned = 2 DESC LIMIT 1",
				new String[] {String.valueOf(lessonId)});
		try {
			return c.moveToFirst() ? new GrammarMemorization(lessonId, 0, c.getInt(0)) : null;
		} finally {
			c.close();
		}
	}

	/**
	 * レッスンの練習問題数。
	 */
	public int getQuestionCount(int lessonId) {
		Cursor c = helper.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM training WHERE lesson_id = ?",
				new String[] {String.valueOf(lessonId)});
		try {
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	/**
	 * Null when the training has no record.
	 */
	public GrammarMemorization findMemorization(int lessonId, int trainingId) {
		Cursor c = helper.getReadableDatabase().rawQuery("SELECT is_learned FROM " + MEMORIZATION
				+ " WHERE lesson_id = ? AND training_id = ?", keys(lessonId, trainingId));
		try {
			return c.moveToFirst() ? new GrammarMemorization(lessonId, trainingId, c.getInt(0)) : null;
		} finally {
			c.close();
		}
	}

	public void insertMemorization(int lessonId, int trainingId, int status) {
		// A plain insert: if the pair already has a row, the primary key makes it fail rather than
		// replace the row; use updateMemorization to change an existing row.
		helper.getWritableDatabase().insert(MEMORIZATION, null, values(lessonId, trainingId, status));
	}

	public void updateMemorization(GrammarMemorization memorization) {
		ContentValues values = new ContentValues();
		values.put("is_learned", memorization.getStatus());
		// Matches on both key columns; if no row exists, nothing changes and nothing is added.
		helper.getWritableDatabase().update(MEMORIZATION, values, "lesson_id = ? AND training_id = ?",
				keys(memorization.getLessonId(), memorization.getTrainingId()));
	}

	/**
	 * 解答履歴を追加する。
	 */
	public void insertHistory(int lessonId, int trainingId, int status) {
		// The history table has no unique key on the pair, so every call adds a row.
		helper.getWritableDatabase().insert(HISTORY, null, values(lessonId, trainingId, status));
	}

	/**
	 * 解答履歴を更新する。 Adds one when the training has no history row (e.g. after it was sent).
	 */
	public void updateHistory(GrammarMemorization memorization) {
		ContentValues values = new ContentValues();
		values.put("is_learned", memorization.getStatus());
		// update returns the number of rows it changed. It is 0 after clearHistory has emptied the
		// queue, and then a fresh row is queued. If several rows exist for the pair, all of them
		// get the new status.
		int rows = helper.getWritableDatabase().update(HISTORY, values, "lesson_id = ? AND training_id = ?",
				keys(memorization.getLessonId(), memorization.getTrainingId()));
		if (rows == 0) {
			insertHistory(memorization.getLessonId(), memorization.getTrainingId(), memorization.getStatus());
		}
	}

	/**
	 * 解答履歴 (送信待ち) を削除する。
	 */
	public void clearHistory() {
		// A null where clause deletes every queued row.
		helper.getWritableDatabase().delete(HISTORY, null, null);
	}

	/**
	 * Removes the answer state of every training.
	 */
	public void clearLearned() {
		helper.getWritableDatabase().delete(MEMORIZATION, null, null);
	}

	private static ContentValues values(int lessonId, int trainingId, int status) {
		ContentValues values = new ContentValues();
		values.put("lesson_id", lessonId);
		values.put("training_id", trainingId);
		values.put("is_learned", status);
		return values;
	}

	private static String[] keys(int lessonId, int trainingId) {
		return new String[] {String.valueOf(lessonId), String.valueOf(trainingId)};
	}
}
