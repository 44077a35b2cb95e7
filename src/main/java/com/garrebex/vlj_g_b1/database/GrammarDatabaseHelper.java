/*
 * Sets up and migrates the app's two SQLite files: a content database named by databaseFileName
 * and grammar_memorization.sqlite, which keeps user data. migrateDatabase runs when the two do not
 * both exist. It copies fresh files from the app assets and keeps any existing
 * grammar_memorization.sqlite as an _old file. It then has restoreUserData replace the listed
 * content tables in grammar_memorization.sqlite with those of the content database, copies rows
 * back from the _old file with copyTables, and writes preference values. isDatabaseReady tests for
 * the same two files. The helper never creates or upgrades a schema, so instances only open files
 * already copied in place.
 */
package com.garrebex.vlj_g_b1.database;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garrebex.vlj_common.connection.bean.TrainingList;
import com.garrebex.vlj_common.util.Logger;
import com.garrebex.vlj_common.util.Preferences;
import com.garrebex.vlj_g_b1.TopActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * 文法暗記用のSQLiteOpenHelper
 */
public class GrammarDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Fixed once when the class loads, from TopActivity.isPromo at that moment: true gives
	 * grammar.sqlite, false gives grammarbiz.sqlite; getDatabaseFileName re-reads the flag on each
	 * call.
	 */
	public static final String databaseFileName = getDatabaseFileName();

	public static String getDatabaseFileName() {
		return TopActivity.isPromo ? "grammar.sqlite" : "grammarbiz.sqlite";
	}

	public GrammarDatabaseHelper(final Context context, final String name) {
		// Schema version 1 with empty onCreate and onUpgrade, so opening a missing file yields an
		// empty database rather than a built schema.
		super(context, name, null, 1);
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		// ここではDBを作成しない。
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion,
	        final int newVersion) {
		// ここではDBアップグレードしない。
	}

	public static boolean copyToSdcard = false;

	public static void copyDbToSdcard(Activity ctx, String dbFileName) {
		// Only runs when the static copyToSdcard switch is true; it starts as false.
		if (copyToSdcard)
			try {
				File src = new File(ctx.getDatabasePath(dbFileName)
				        .getAbsolutePath());
				File dest = new File("/storage/sdcard0/" + dbFileName);
				try {
					FileInputStream fis = new FileInputStream(src);
					FileOutputStream fos = new FileOutputStream(dest);
					FileChannel fcin = fis.getChannel();
					FileChannel fcout = fos.getChannel();
					// do the file copy
					fcin.transferTo(0, fcin.size(), fcout);
					fcin.close();
					fcout.close();
					fis.close();
					fos.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				throw e;
			}
	}

	public static void migrateDatabase(Activity activity, boolean copyAllTables)
	        throws IOException {

		boolean dbExists = databaseExists(activity,
		        GrammarDatabaseHelper.databaseFileName);
		boolean oldDbExists = databaseExists(activity,
		        "grammar_memorization.sqlite");
		// Does nothing when both files exist. A content file without grammar_memorization.sqlite
		// is deleted and copied afresh. An existing grammar_memorization.sqlite with no content
		// file is kept as the _old file. With neither file present, both are simply copied from
		// assets.
		if (!(dbExists && oldDbExists)) {
			if (dbExists == true) {
				File grammarDbFile = activity
				        .getDatabasePath(GrammarDatabaseHelper.databaseFileName);
				grammarDbFile.delete();
			}
			// grammar.sqliteコピー
			copyAssetDatabase(activity,
			        GrammarDatabaseHelper.databaseFileName);

			if (oldDbExists == true) {
				File oldSrc = activity.getDatabasePath("grammar_memorization_old.sqlite");
				oldSrc.delete();
				// The user's file is moved aside before the asset copy below overwrites
				// grammar_memorization.sqlite; doing it afterwards would lose its rows.
				File src = activity.getDatabasePath("grammar_memorization.sqlite");
				File dest = activity.getDatabasePath("grammar_memorization_old.sqlite");
				src.renameTo(dest);
				copyDbToSdcard(activity, "grammar_memorization_old.sqlite");
			}
			// grammar_memorization.sqliteコピー
			copyAssetDatabase(activity, "grammar_memorization.sqlite");
			// データコピ開始

			restoreUserData(activity);
			// Runs after restoreUserData, so old rows are written on top of the refreshed content
			// tables and win wherever their keys match.
			if (oldDbExists) {
				// Rows go from the old file into the fresh one: every table when copyAllTables is
				// true, otherwise only lang and localization_ui.
				copyTables(
				        activity.getDatabasePath("grammar_memorization.sqlite").getAbsolutePath(),
				        activity.getDatabasePath("grammar_memorization_old.sqlite").getAbsolutePath(),
				        copyAllTables);
				File oldDb = activity.getDatabasePath("grammar_memorization_old.sqlite");
				oldDb.delete();
			}

			// データコピ終了
			TopActivity.flagReset = false;
			// Clearing TopActivity.flagReset just above lets isDatabaseReady report true once both
			// files exist; these preference writes follow every migration that reaches this block.
			Preferences.putBoolean("DB", false);
			Preferences.putInt("DBVersion", 30320);
		}
	}

	/**
	 * oldDbFileNameのテーブルをdbFileNameへコピーする
	 * 
	 * @param dbFileName
	 * @param oldDbFileName
	 * @param overwrite
	 *            {@code true} の場合は全テーブル、それ以外はlangとlocalization_uiのみ
	 */
	private static void copyTables(String dbFileName, String oldDbFileName,
	        boolean overwrite) {
		// The old file is attached under the schema name old, so single statements can read
		// old.<table> and write into the opened database.
		SQLiteDatabase db = null;
		try {

			db = SQLiteDatabase.openDatabase(dbFileName, null,
			        SQLiteDatabase.OPEN_READWRITE);
			StringBuilder sb = new StringBuilder();

			// DBをアタッチ
			sb.append("attach database '" + oldDbFileName + "' as old;");
			// ATTACH runs before beginTransaction because SQLite refuses to attach a database
			// inside a transaction.
			db.execSQL(sb.toString());

			// All inserts share one transaction: endTransaction in the finally block commits only
			// if setTransactionSuccessful was reached, otherwise everything rolls back.
			db.beginTransaction();
			sb = new StringBuilder();
			// コピー対象テーブル名
			ArrayList<String> tableNames = new ArrayList<String>();
			if (overwrite) {
				Cursor cursor = db
				        .rawQuery(
				                "SELECT name FROM old.sqlite_master WHERE type = 'table';",
				                null);
				while (cursor.moveToNext()) {
					tableNames.add(cursor.getString(0));
				}
				cursor.close();
			} else {
				tableNames.add("lang");
				// ロケール切替ののための処理
				tableNames.add("localization_ui");
			}
			for (String tableName : tableNames) {
				try {
					// INSERT OR REPLACE keeps the target's other rows and overwrites those whose
					// primary or unique key matches an old row; SELECT * requires both tables to
					// have the same columns in the same order.
					sb.append("INSERT OR REPLACE INTO " + tableName
					        + " SELECT * FROM old." + tableName);
					db.execSQL(sb.toString());
					Logger.d("copy", "table  : " + tableName);
				} catch (Exception e) {
					// A failure on one table, such as one missing from either file, is logged and
					// the loop moves on, so the transaction still commits.
					Logger.error("copy", "table is not found : " + tableName);
				}
				// Reset so the next statement is not appended to this one.
				sb = new StringBuilder();
			}
			db.setTransactionSuccessful();

		} finally {
			if (db != null) {
				db.endTransaction();
				db.close();
			}
		}
	}

	/**
	 * True only when no reset is pending and both files exist, the same pair migrateDatabase
	 * checks.
	 */
	public static boolean isDatabaseReady(Context ctx) {
		return !TopActivity.flagReset
		        && databaseExists(ctx, GrammarDatabaseHelper.databaseFileName)
		        && databaseExists(ctx, "grammar_memorization.sqlite");
	}

	private static boolean databaseExists(Context ctx, String dbName) {
		File dbFile = ctx.getDatabasePath(dbName);
		return dbFile.exists();
	}

	// grammar_memorization.sqlite へコピーするテーブル
	private static final List<String> tableNames;

	static {
		// Content tables that restoreUserData rebuilds in grammar_memorization.sqlite from the
		// content database; any other table in that file is left as it is.
		tableNames = new ArrayList<String>();
		tableNames.add("card");
		tableNames.add("lesson_group");
		tableNames.add("grammar_card_position");
		tableNames.add("grammar_basic_pattern");
		tableNames.add("grammar_anime");
		tableNames.add("training_a_pattern");
		tableNames.add("particle");
		tableNames.add("localization_ui");
		tableNames.add("question_format");
		tableNames.add("category");
		tableNames.add("level");
		tableNames.add("training_normal_choice");
		tableNames.add("question");
		tableNames.add("training_jubako_sound");
		tableNames.add("training");
		tableNames.add("training_normal");
		tableNames.add("training_tense_choice");
		tableNames.add("training_utiyoso_choice");
		tableNames.add("training_utiyoso");
		tableNames.add("training_tense");
		tableNames.add("training_jubako");
		tableNames.add("lesson");
		tableNames.add("lang");
	}

	/**
	 * Created in the attached memo schema; IF NOT EXISTS keeps an existing table and its rows
	 * across migrations.
	 */
	private static String userDataUploadSql = "CREATE TABLE IF NOT EXISTS memo.user_data_upload_grammar_memorization (" +
			"id INTEGER PRIMARY KEY," +
			"lesson_id INTEGER NOT NULL," +
			"training_id INTEGER NOT NULL," +
			"is_learned INTEGER NOT NULL," +
			"flag INTEGER NOT NULL DEFAULT 0" +
			");";

	private static void restoreUserData(Context ctx) {

		SQLiteDatabase db = null;
		try {
			File from = ctx.getDatabasePath("grammar_memorization.sqlite");
			if (!from.exists())
				return;

			db = SQLiteDatabase.openDatabase(ctx.getDatabasePath(
			        GrammarDatabaseHelper.databaseFileName).getAbsolutePath(),
			        null, SQLiteDatabase.OPEN_READWRITE);
			StringBuilder sb = new StringBuilder();

			// DBをアタッチ
			sb.append("attach database '" + from.getAbsolutePath() + "' as memo;");
			// As in copyTables, the attach comes before beginTransaction because SQLite does not
			// allow attaching inside a transaction.
			db.execSQL(sb.toString());
			db.beginTransaction();
			for (String tableName : tableNames) {
				sb = new StringBuilder();
				// Each listed table is dropped from memo and recreated from the content database's
				// own DDL, so schema changes in the content file carry over along with its rows.
				sb.append("DROP TABLE IF EXISTS memo." + tableName);

				db.execSQL(sb.toString());
				sb = new StringBuilder();
				// memoにDB定義をDDLをコピーする
				sb.append("SELECT sql FROM sqlite_master WHERE type = 'table' AND name = '"
				        + tableName + "'");
				Cursor cursor = db.rawQuery(sb.toString(), null);

				if (cursor.moveToFirst()) {
					// Double quotes are stripped so the unquoted CREATE TABLE text can be matched;
					// for example CREATE TABLE "card" (...) becomes CREATE TABLE memo.card (...).
					String ddl = cursor
					        .getString(0)
					        .replaceAll("\"", "")
					        .replace("CREATE TABLE " + tableName,
					                "CREATE TABLE memo." + tableName);

					db.execSQL(ddl);

					sb = new StringBuilder();
					sb.append("INSERT OR REPLACE INTO memo." + tableName + " SELECT * FROM " + tableName);
					db.execSQL(sb.toString());

					Logger.d("copy", "table  : " + tableName);
				} else {
					// In this case the memo table stays dropped, because the content database has
					// no such table.
					Logger.error("copy", "DDL is not found. table_name = "
					        + tableName);
				}
				cursor.close();
			}

	    	// Only non-promo builds get the upload table; a failure there is printed and does not
	    	// stop the commit.
	    	if (!TopActivity.isPromo) {
	    		try {
	    			db.execSQL(userDataUploadSql);
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    		}
	    	}

			// Reached only if every DROP, CREATE and INSERT above succeeded; any uncaught
			// exception skips it, and endTransaction then rolls them all back.
			db.setTransactionSuccessful();
		} finally {
			if (db != null) {
				db.endTransaction();
				db.close();
			}
		}
	}

	private static void copyAssetDatabase(Context ctx, String dbFileName)
	        throws IOException {

		InputStream in = null;
		OutputStream out = null;
		// Opening and closing a helper first makes the databases directory and an empty file
		// exist, so the FileOutputStream below has a place to write; the asset bytes then
		// overwrite that file.
		GrammarDatabaseHelper helper = new GrammarDatabaseHelper(ctx,
		        dbFileName);
		SQLiteDatabase db = helper.getReadableDatabase();
		db.close();
		try {
			in = new BufferedInputStream(ctx.getAssets().open(dbFileName));
			out = new BufferedOutputStream(new FileOutputStream(
			        ctx.getDatabasePath(dbFileName)));
			int c;
			// Copies byte by byte through buffered streams. The flush writes out the last bytes, so
			// a failure there is thrown; errors while closing are ignored.
			while ((c = in.read()) != -1) {
				out.write(c);
			}
			out.flush();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// ignore
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}

	public void insertTrainingRecord(final Context context,
	        final TrainingList record, SQLiteDatabase db) {

		// Writes one row into the grammar_memorization table of the database the caller passes and
		// leaves it open; the insert's result is discarded, so a failed insert raises nothing.
		ContentValues values = new ContentValues();
		values.put("lesson_id",
		        record.getTraining_lesson_id());
		values.put("training_id", record.getTraining_id());
		values.put("is_learned",
		        record.getTraining_learned());
		db.insert("grammar_memorization", null, values);
	}

}
