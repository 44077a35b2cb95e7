/*
 * Reads lessons and their lesson groups from the bundled grammar SQLite database, through a helper
 * opened on a fixed file name. getLessonGroups runs one join query, ordered by group sort and then
 * lesson sort, and folds runs of consecutive rows into groups, so its grouping depends on that
 * ordering. getLesson reads a single lesson row by its id. Each query opens a readable database
 * from the helper and closes its cursor in a finally block, and close releases the helper.
 */
package com.garrebex.vlj_g_b1.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class LessonDao {
	
	/**
	 * Created once per LessonDao and shared by both queries.
	 */
	private SQLiteOpenHelper helper;
	
	public LessonDao(Context context) {
		helper = new GrammarDatabaseHelper(context, "grammar_memorization.sqlite");
	}
	
	public void close() {
		helper.close();
	}
	
	/**
	 * レッスン・グループの配列を取得する.
	 */
	public LessonGroup[] getLessonGroups(String levelId) {
		String sql = null;
		String[] selectionArgs = null;
		// A null or empty levelId selects every group of every level; otherwise the rows are
		// filtered by level_id through a bound parameter.
		if (TextUtils.isEmpty(levelId)) {
			sql = "SELECT lesson_group.id, lesson_group.lesson_group_name, lesson_group.lesson_group_name_e, "
					+ " lesson.id, lesson.lesson_no, lesson.name, "
					+ " lesson.name_e FROM lesson_group  "
					+ " INNER JOIN lesson  "
					+ " ON lesson_group.id = lesson.lesson_group_id ORDER BY lesson_group.sort,  "
					+ " lesson.sort ";
		} else {
			sql = "SELECT lesson_group.id, lesson_group.lesson_group_name, lesson_group.lesson_group_name_e, "
					+ " lesson.id, lesson.lesson_no, lesson.name, "
					+ " lesson.name_e FROM lesson_group  "
					+ " INNER JOIN lesson  "
					+ " ON lesson_group.id = lesson.lesson_group_id WHERE level_id = ? ORDER BY lesson_group.sort,  "
					+ " lesson.sort ";
			selectionArgs = new String[] {levelId};
		}
		
		Cursor cursor = helper.getReadableDatabase().rawQuery(sql, selectionArgs);
		try {
			// An empty result gives an empty array rather than null.
			if (cursor.moveToFirst()) {
				List<LessonGroup> lessonGroupList = new ArrayList<LessonGroup>();
				List<Lesson> lessonList = new ArrayList<Lesson>();
				// The first row seeds the current group, so the loop's first comparison does not
				// flush an empty group.
				int lessonGroupId = cursor.getInt(0);
				String lessonGroupName = cursor.getString(1);
				String lessonGroupName_e = cursor.getString(2);
				
				do {
					// A changed group id ends the previous group's run. For example, group ids 1,
					// 1, 2 give group 1 with two lessons here, and group 2 is added after the
					// loop. A group id that appeared in two separate runs would give two
					// LessonGroup entries.
					if (lessonGroupId != cursor.getInt(0)) {
						// 変更された場合
						lessonGroupList.add(new LessonGroup(lessonGroupId, lessonGroupName, lessonGroupName_e, 0, lessonList));
						// 新たにリストを作り直す
						lessonGroupId = cursor.getInt(0);
						lessonGroupName = cursor.getString(1);
						lessonGroupName_e = cursor.getString(2);
						lessonList = new ArrayList<Lesson>();
					}
					int lessonId = cursor.getInt(3);
					String lesson_no = cursor.getString(4);
					String lessonName = cursor.getString(5);
					String lessonName_e = cursor.getString(6);
					// The sort argument is 0 because the query does not select lesson.sort, and
					// the groups are built with 0 for the same reason.
					Lesson lesson = new Lesson(lessonId, lessonGroupId, lesson_no, lessonName, lessonName_e, 0);
					lessonList.add(lesson);
				} while (cursor.moveToNext());
				// 最後のアイテムを配列に入れる
				if (!lessonList.isEmpty()) {
					lessonGroupList.add(new LessonGroup(lessonGroupId, lessonGroupName, lessonGroupName_e, 0, lessonList));
				}
				return lessonGroupList.toArray(new LessonGroup[lessonGroupList.size()]);
			} else {
				return new LessonGroup[0];
			}
		} finally {
			cursor.close();
		}
	}
	
	/**
	 * lessonId is matched against the id column, not lesson_no. Returns null when no row matches.
	 */
	public Lesson getLesson(int lessonId) {
		String table = "lesson";
		String[] columns = new String[] {"id", "lesson_group_id", "lesson_no", "name", "name_e", "sort"};
		String selection = "id = ?";
		String[] selectionArgs = new String[] {String.valueOf(lessonId)};
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query(table, columns, selection, selectionArgs, null, null, null);
		Lesson lesson = null;
		try {
			// Only the first matching row is read.
			if (cursor.moveToFirst()) {
				int id = cursor.getInt(0);
				int groupID = cursor.getInt(1);
				String lessonNo = cursor.getString(2);
				String name = cursor.getString(3);
				String name_e = cursor.getString(4);
				int sort = cursor.getInt(5);
				lesson = new Lesson(id, groupID, lessonNo, name, name_e, sort);
			}
		} finally {
			cursor.close();
		}
		return lesson;
	}
}
