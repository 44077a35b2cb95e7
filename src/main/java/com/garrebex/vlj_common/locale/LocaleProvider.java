package com.garrebex.vlj_common.locale;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.garrebex.vlj_common.bean.LangConfBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Registry of the app's languages, read from the lang table of grammar_memorization.sqlite
 * (columns lang_id, display_name, sort, hidden, version). The caller closes the database right
 * after loading, so the rows are copied into memory.
 * The current language is the shown row (not hidden, version != 0) matching the device locale at
 * the time of loading (the process locale may be changed later by the training screens), else
 * "en", else the first shown row, else the first row.
 */
public final class LocaleProvider {

    private static final Locale STARTUP_LOCALE = Locale.getDefault();

    private static LangConfBean[] confs = new LangConfBean[0];
    private static LangConfBean current;
    private static boolean loaded;

    private LocaleProvider() {
    }

    /** Reads every row of the lang table. A database without the table leaves nothing loaded. */
    public static synchronized void load(Context context, SQLiteDatabase db) {
        List<LangConfBean> list = new ArrayList<LangConfBean>();
        Cursor cursor = null;
        try {
            cursor = db.query("lang", new String[]{"lang_id", "display_name", "sort", "hidden", "version"},
                    null, null, null, null, "sort");
            while (cursor.moveToNext()) {
                list.add(new LangConfBean(cursor.getString(0), cursor.getString(1), cursor.getInt(2),
                        cursor.getInt(3) != 0, cursor.getInt(4)));
            }
        } catch (SQLiteException e) {
            return;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        confs = list.toArray(new LangConfBean[list.size()]);
        current = findConf(toLanguageCode(STARTUP_LOCALE));
        if (current == null) {
            current = findConf("en");
        }
        for (int i = 0; current == null && i < confs.length; i++) {
            if (isShown(confs[i])) {
                current = confs[i];
            }
        }
        if (current == null && confs.length > 0) {
            current = confs[0];
        }
        loaded = current != null;
    }

    public static void loadLocale(Context context, SQLiteDatabase db) {
        load(context, db);
    }

    public static void loadLocalization(Context context, SQLiteDatabase db) {
        load(context, db);
    }

    public static void initialize(Context context, SQLiteDatabase db) {
        load(context, db);
    }

    public static synchronized boolean isLoaded() {
        return loaded;
    }

    /** The current language, or null before the table was loaded. */
    public static synchronized LangConfBean getCurrent() {
        return current;
    }

    public static LangConfBean getSelectedLangConf() {
        return getCurrent();
    }

    /**
     * The current language; before the table was loaded, Japanese (the language the callers
     * fall back to until then).
     */
    public static synchronized LangConfBean getSystem() {
        if (current != null) {
            return current;
        }
        Locale ja = Locale.JAPANESE;
        return new LangConfBean(ja.getLanguage(), ja.getDisplayName(ja), 0, false, 0);
    }

    public static LangConfBean getDefaultLangConf() {
        return getSystem();
    }

    public static LangConfBean getLocale() {
        return getSystem();
    }

    public static LangConfBean getDefaultLocale() {
        return getSystem();
    }

    public static LangConfBean getDefaultLanguage() {
        return getSystem();
    }

    public static LangConfBean getCurrentLanguage() {
        return getSystem();
    }

    /** Every row of the lang table (a copy), in the table's sort order. */
    public static synchronized LangConfBean[] getLanguageConfs() {
        return confs.clone();
    }

    private static LangConfBean findConf(String language) {
        for (LangConfBean conf : confs) {
            if (isShown(conf) && language.equalsIgnoreCase(conf.getLanguage())) {
                return conf;
            }
        }
        return null;
    }

    /** A language the language list offers: not hidden, with content (version != 0). */
    private static boolean isShown(LangConfBean conf) {
        return !conf.isHidden() && conf.version != 0;
    }

    /** Language code as used in the lang table: Chinese is told apart by script (zh-HanS / zh-HanT). */
    private static String toLanguageCode(Locale locale) {
        String language = locale.getLanguage();
        if ("zh".equals(language)) {
            String country = locale.getCountry();
            boolean traditional = locale.toString().contains("Hant")
                    || "TW".equals(country) || "HK".equals(country) || "MO".equals(country);
            return traditional ? "zh-HanT" : "zh-HanS";
        }
        return language;
    }
}
