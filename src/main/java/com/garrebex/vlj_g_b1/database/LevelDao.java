/*
 * Reads and updates rows of the level table in the grammar database. getLevel and getLevelBeans
 * map rows into LevelBean through toLevelBean, and getLevels maps them into Level.
 * getLevelRequests builds a LevelRequest from each row's level id and contents version.
 * updateLevel rewrites a level's row inside a transaction when a row with that level id exists.
 * Each public method gets a database from the helper and closes that database before it returns,
 * so the next call reopens it through the helper.
 */
package com.garrebex.vlj_g_b1.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garrebex.vlj_common.bean.Level;
import com.garrebex.vlj_common.connection.bean.LevelRequest;
import com.garrebex.vlj_g_b1.bean.LevelBean;

import java.util.ArrayList;

public class LevelDao {
    private SQLiteOpenHelper helper;

    public LevelDao(Context context) {
        helper = new GrammarDatabaseHelper(context, "grammar_memorization.sqlite");
    }

    /**
     * Matches the numeric id column, not level_id, and returns null when no row matches.
     */
    public LevelBean getLevel(long id) {
        SQLiteDatabase database = helper.getReadableDatabase();
        Cursor cursor = database.query("level", null, "id= ?", new String[]{String.valueOf(id)}, null, null, null);
        LevelBean levelBean = null;
        if (cursor.moveToNext()) {
            levelBean = toLevelBean(cursor);
        }
        database.close();
        return levelBean;
    }

    public void close() {
        helper.close();
    }

    /**
     * Columns are looked up by name, so this works with the all-column queries here whatever the
     * column order. The flag column becomes true for any non-zero value: 2 gives true and 0 gives
     * false.
     */
    private LevelBean toLevelBean(Cursor cursor) {
        LevelBean bean = new LevelBean();
        bean.id = cursor.getLong(cursor.getColumnIndex("id"));
        bean.level_id = cursor.getString(cursor.getColumnIndex("level_id"));
        bean.level_name = cursor.getString(cursor.getColumnIndex("level_name"));
        bean.content_version = cursor.getInt(cursor.getColumnIndex("contents_version"));
        bean.flag = cursor.getInt(cursor.getColumnIndex("flag")) == 0 ? false : true;
        return bean;
    }

    /**
     * The existence check on level_id comes first, so an unknown level id leaves the table
     * unchanged.
     */
    public boolean updateLevel(final String levelId, final String levelName, final int contentVersion) {
        SQLiteDatabase database = helper.getWritableDatabase();
        Cursor cursor = database.query("level", null, "level_id = ?", new String[]{levelId}, null, null, null);
        if (cursor.getCount() != 0) {
            try {
                // setTransactionSuccessful is reached only if update does not throw. Otherwise
                // endTransaction in the finally block rolls the change back, and the exception is
                // only printed.
                database.beginTransaction();
                ContentValues values;
                values = new ContentValues();
                String[] whereArgs = new String[1];
                whereArgs[0] = String.valueOf(levelId);
                // level_id is written back with its own value, so the effective change is to
                // level_name.
                values.put("level_id", levelId);
                values.put("level_name", levelName);
                database.update("level", values, "level_id = ?", whereArgs);
                database.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                database.endTransaction();
            }
        }
        database.close();
        return false;
    }

    /**
     * Builds one request per level row, in the table's own order because no ORDER BY is given. An
     * empty table gives an empty list.
     */
    public ArrayList<LevelRequest> getLevelRequests() {
        SQLiteDatabase database = helper.getReadableDatabase();
        Cursor cursor = database.query("level", null, null, null, null, null, null);
        ArrayList<LevelRequest> values = new ArrayList<LevelRequest>();

        while (cursor.moveToNext()) {
            LevelRequest request = new LevelRequest();
            request.setLevel_id(cursor.getString(cursor.getColumnIndex("level_id")));
            request.setContent_version(cursor.getInt(cursor.getColumnIndex("contents_version")));
            values.add(request);
        }
        database.close();
        return values;
    }

    public ArrayList<LevelBean> getLevelBeans() {
        SQLiteDatabase readableDatabase = helper.getReadableDatabase();
        Cursor cursor = readableDatabase.query("level", null, null, null, null, null, null);
        ArrayList<LevelBean> beans = new ArrayList<>();
        while (cursor.moveToNext()) {
            beans.add(toLevelBean(cursor));
        }
        readableDatabase.close();
        return beans;
    }

    /**
     * Reads the same rows as getLevelBeans but maps them to Level, which is not given the flag
     * column.
     */
    public ArrayList<Level> getLevels() {
        SQLiteDatabase database = helper.getReadableDatabase();
        Cursor cursor = database.query("level", null, null, null, null, null, null);
        ArrayList<Level> values = new ArrayList<>();

        while (cursor.moveToNext()) {
            Level level = new Level();
            level.id = cursor.getLong(cursor.getColumnIndex("id"));
            level.setLevel_id(cursor.getString(cursor.getColumnIndex("level_id")));
            level.setLevel_name(cursor.getString(cursor.getColumnIndex("level_name")));
            level.setContent_version(cursor.getInt(cursor.getColumnIndex("contents_version")));
            values.add(level);
        }
        database.close();
        return values;
    }
}
