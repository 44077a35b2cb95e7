/*
 * The one-argument methods and the (msg, Throwable) methods share the static tag. Several names
 * are aliases for the same level: verbose and trace, debug and log, error and e.
 */
package com.garrebex.vlj_common.util;

import android.util.Log;

/**
 * android.util.Log の薄いラッパー。
 * 一引数のメソッドは setTag で決めたタグで出力し、二引数 (tag, msg) のメソッドは渡されたタグで出力する。
 */
public final class Logger {

    /**
     * Default tag until setTag replaces it.
     */
    private static String tag = "vlj";

    private Logger() {
    }

    /**
     * Static, so the new tag applies to later one-argument calls from every thread.
     */
    public static void setTag(String newTag) {
        tag = newTag;
    }

    public static void verbose(String msg) {
        Log.v(tag, msg);
    }

    public static void trace(String msg) {
        Log.v(tag, msg);
    }

    public static void debug(String msg) {
        Log.d(tag, msg);
    }

    public static void debug(String logTag, String msg) {
        Log.d(logTag, msg);
    }

    public static void d(String logTag, String msg) {
        Log.d(logTag, msg);
    }

    public static void log(String msg) {
        Log.d(tag, msg);
    }

    public static void log(String logTag, String msg) {
        Log.d(logTag, msg);
    }

    public static void logWithTag(String logTag, String msg) {
        Log.d(logTag, msg);
    }

    public static void info(String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String msg) {
        Log.w(tag, msg);
    }

    public static void e(String msg) {
        Log.e(tag, msg);
    }

    public static void error(String msg) {
        Log.e(tag, msg);
    }

    public static void error(String logTag, String msg) {
        Log.e(logTag, msg);
    }

    /**
     * Logger.error("LangSyncTask", e) resolves to this overload, so that string becomes the
     * message and the default tag is used.
     */
    public static void error(String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    public static void exception(String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    public static void fatal(String msg) {
        // Log.println is used because Log has no shorthand method for ASSERT priority.
        Log.println(Log.ASSERT, tag, msg);
    }
}
