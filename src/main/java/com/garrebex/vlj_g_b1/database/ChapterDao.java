/*
 * Reads lesson_group rows whose level_id contains the given level text, ordered by sort, into
 * ChapterBean objects holding id and name; each query opens and closes its own database handle,
 * and close() releases the helper.
 */
package com.garrebex.vlj_g_b1.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garrebex.vlj_g_b1.bean.ChapterBean;

import java.util.ArrayList;

public class ChapterDao {

	private SQLiteOpenHelper dbHelper;
	private Context ctx;

	public ChapterDao(Context ctx) {
		this.ctx = ctx;
		dbHelper = new GrammarDatabaseHelper(ctx, "grammar_memorization.sqlite");
	}

	public ArrayList<ChapterBean> queryChaptersByLevel(String level) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String selection = "level_id like ?";
		// LIKE with % on both sides is a substring match, so level "1" also matches "11" or "1,2";
		// a null level becomes the text "%null%".
		String[] selectionArgs = { "%" + level + "%" };
		String orderBy = "sort";
		Cursor c = db.query("lesson_group", null, selection, selectionArgs, null,
				null, orderBy);
		ArrayList<ChapterBean> chapters = new ArrayList<ChapterBean>();
		while (c.moveToNext()) {
			ChapterBean bean = new ChapterBean();
			bean.id = c.getLong(c.getColumnIndex("id"));
			bean.lessonGroupName = c.getString(c
					.getColumnIndex("lesson_group_name"));
			chapters.add(bean);
		}
		c.close();
		db.close();
		return chapters;
	}

	public void close() {
		dbHelper.close();
	}

}
