/*
 * Looks up UI strings by identifier and language in the localization_ui table of the grammar
 * database, through one process-wide instance. getInstance builds that instance with the first
 * activity and keeps the activity, a database helper and the preferences for later lookups.
 * localize runs one query per call. A per-language identifier-to-text map is loaded only while the
 * enabled flag is set, which the constructor and refresh check before calling loadCache.
 */
package com.garrebex.vlj_g_b1.localization;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.garrebex.vlj_common.auth.AuthHost;
import com.garrebex.vlj_common.bean.LangConfBean;
import com.garrebex.vlj_common.locale.LocaleProvider;
import com.garrebex.vlj_g_b1.database.GrammarDatabaseHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 端末のロケールに応じた文言を取得する。
 */
public class LocalizationManager extends AuthHost {
    /**
     * Created once and reused; later getInstance calls do not store their argument.
     */
    private static LocalizationManager instance;

    private GrammarDatabaseHelper dbHelper;

    private SharedPreferences prefs;

    private Map<String, String> cache;

    private FragmentActivity activity;

    /**
     * Starts false, and getInstance sets it false again on every reuse; it gates cache loading in
     * the constructor and in refresh.
     */
    private boolean enabled = false;

    private LocalizationManager(final FragmentActivity activity) {
        dbHelper = new GrammarDatabaseHelper(activity, "grammar_memorization.sqlite");
        prefs = activity.getSharedPreferences("grammer", Context.MODE_PRIVATE);
        cache = new HashMap<String, String>();
        this.activity = activity;

        final String lang = prefs.getString("select_lang", null);

        if(enabled) loadCache(lang);
    }

    public static LocalizationManager getInstance(final FragmentActivity context ) {
        if( null == instance ) {
            instance = new LocalizationManager(context);
        }else{
            instance.setEnabled(false);
        }

        return instance;
    }

    private void setEnabled(boolean enabled){
        this.enabled = enabled;
    }

    /**
     * Returns an empty string when the database is not ready or no row matches. It throws
     * IllegalArgumentException for an empty identifier and falls back to the current locale's
     * language when lang is empty; the database is closed after each query.
     */
    public String queryExpression(final String identifier, String lang) {
        String expression = "";

        //TODO ローカライズの知識を持つクラスを作るべき。
        if(!GrammarDatabaseHelper.isDatabaseReady(activity)){
            return expression;
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        if (TextUtils.isEmpty(identifier)) {
            throw new IllegalArgumentException("Invalid parameter.");
        }

        if (TextUtils.isEmpty(lang)) {
            LangConfBean confBean = LocaleProvider.getCurrent();
            lang = confBean.getLanguage();
        }

        try {
            final Cursor cursor = db.query(
                    "localization_ui",
                    new String[]{"expression"},
                    "identifier = ? AND lang = ?", new String[]{identifier, lang},
                    null, null, null);


            // When several rows share the identifier and language, only the first one returned is
            // read.
            if (cursor.moveToFirst()) {
                expression = cursor.getString(0);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }

        return expression;
    }

    private void loadCache(final String lang){
        cache.clear();
        cache.putAll(fetchAll(lang));
    }

    /**
     * Builds an identifier-to-text map for one language. A SQLite error is printed and returns
     * whatever rows were already read, and an unready database gives an empty map.
     */
    private Map<String, String> fetchAll(String lang) {
        Map<String, String> result = new HashMap<String, String>();

        if(!GrammarDatabaseHelper.isDatabaseReady(activity)){
            return result;
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        if (TextUtils.isEmpty(lang)) {
            lang = LocaleProvider.getCurrent().getLanguage();
        }

        try {
            final Cursor cursor = db.query(
                    "localization_ui",
                    new String[]{"identifier","expression"},
                    "lang = ?", new String[]{lang},
                    null, null, null);


            if (cursor.moveToFirst()) {
                do{
                    // Duplicate identifiers keep the text of the last row read, since put
                    // overwrites.
                    result.put(cursor.getString(0), cursor.getString(1));
                }while(cursor.moveToNext());
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }

        return result;
    }

    @Override
    public String localize(final String identifier, final String lang) {
        return queryExpression(identifier, lang);
    }

    /**
     * Does nothing while enabled is false; otherwise replaces the whole cache with the given
     * language's strings.
     */
    public void refresh(final String lang){
        if(enabled) loadCache(lang);
    }

}
