/*
 * Every method reads the static prefs, which stays null until initialize has run; calling any
 * getter or putter before that throws a NullPointerException. Each put edits one key and calls
 * commit, which writes synchronously, so the value is stored when the call returns.
 */
package com.garrebex.vlj_common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * アプリ共通の設定値 (認証情報・選択クラス・初期化フラグなど) を保持する静的ストア。
 * Application.onCreate で initialize(Context) を呼んでから使う。書き込みは commit で即時反映する。
 */
public final class Preferences {

    private static SharedPreferences prefs;

    private Preferences() {
    }

    public static void initialize(Context context) {
        // The application context is taken, so the static field never holds an Activity.
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public static void putString(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    /**
     * The put overloads are chosen by argument type: put("k", "v") stores a string and put("k",
     * true) stores a boolean.
     */
    public static void put(String key, String value) {
        putString(key, value);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).commit();
    }

    public static void setBoolean(String key, boolean value) {
        putBoolean(key, value);
    }

    public static void put(String key, boolean value) {
        putBoolean(key, value);
    }

    /**
     * Reading a key that was stored as another type throws ClassCastException rather than
     * returning defValue.
     */
    public static int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        prefs.edit().putInt(key, value).commit();
    }

    public static long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public static void putLong(String key, long value) {
        prefs.edit().putLong(key, value).commit();
    }
}
