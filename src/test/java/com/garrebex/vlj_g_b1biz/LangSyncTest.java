/*
 * Robolectric tests start the biz edition against a local /lang server that holds each test's own
 * language list, then read the lang and localization_ui tables of grammar_memorization.sqlite to
 * see what the sync wrote. startWith starts AppMain's servers and registers a LangServer on a free
 * port. It routes /lang there through SignInTest.route, and restores the previous ProxySelector
 * and stops the server once AppMain.start returns. langRows flattens the rows into one string, so
 * a single comparison checks the whole outcome.
 */
package com.garrebex.vlj_g_b1biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import com.garrebex.AppMain;
import com.garrebex.vlj_common.activity.SignInTest;
import com.sun.net.httpserver.HttpServer;

import jp.co.nttls.vlj.g.b2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.LangServer;

import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The biz Splash's language sync against the language stand-in (each test serves its own language list). */
@RunWith(RobolectricTestRunner.class)
public class LangSyncTest {

    private static String langRows(Activity a) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(a.getDatabasePath("grammar_memorization.sqlite").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        StringBuilder rows = new StringBuilder();
        // Rows are ordered by sort and written as lang_id|display_name|sort|hidden|version, one
        // per line.
        try (Cursor c = db.rawQuery("SELECT lang_id, display_name, sort, hidden, version FROM lang ORDER BY sort", null)) {
            while (c.moveToNext()) {
                rows.append(c.getString(0)).append('|').append(c.getString(1)).append('|').append(c.getInt(2))
                        .append('|').append(c.getInt(3)).append('|').append(c.getInt(4)).append('\n');
            }
        }
        // Appends the French text for identifier 40, if any, to show whether a language's sql
        // statements were run.
        try (Cursor c = db.rawQuery("SELECT expression FROM localization_ui WHERE identifier = ? AND lang = ?",
                new String[]{"40", "fr"})) {
            while (c.moveToNext()) {
                rows.append("40/fr: ").append(c.getString(0)).append('\n');
            }
        }
        db.close();
        return rows.toString();
    }

    private static Map<String, Object> french() {
        // French carries one sql statement; the expected 40/fr line shows that the sync runs it.
        Map<String, Object> fr = AppMain.language("fr", "Français", 4);
        fr.put("sql", Arrays.asList("INSERT OR REPLACE INTO localization_ui(identifier, lang, expression) "
                + "VALUES ('40', 'fr', 'Comment marche le japonais')"));
        return fr;
    }

    /** Starts the biz edition with a language stand-in of this test's own (at the app's lang_server_path). */
    private static Activity startWith(List<Map<String, Object>> languages) throws Exception {
        AppMain.startServers();
        // Port 0 asks the system for a free port; the route below points /lang at it.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        LangServer.register(server, languages);
        server.start();
        ProxySelector saved = SignInTest.route("/lang", server);
        try {
            return AppMain.start("biz");
        } finally {
            // Routing is restored and the server stopped even if start throws, so the sync must
            // finish within AppMain.start.
            ProxySelector.setDefault(saved);
            server.stop(0);
        }
    }

    @Test
    public void newerLanguagesAreWrittenToLangTable() throws Exception {
        // en at version 2 is newer than the held version 1, so LangServer sends it. ja at version
        // 1 is not newer and is left out, so its name stays 日本語.
        Map<String, Object> english = AppMain.language("en", "English (2)", 2);
        english.put("version", 2);
        Activity top = startWith(Arrays.asList(AppMain.language("ja", "ja-not-newer", 1), english, french()));

        // zh-HanS is not served, so its row keeps version 0; fr is added with sort 4 and version
        // 1.
        assertEquals("ja|日本語|1|0|1\nen|English (2)|2|0|2\nzh-HanS|简体中文|3|0|0\nfr|Français|4|0|1\n"
                + "40/fr: Comment marche le japonais\n", langRows(top));
        // the Splash loaded the synced table: the language button shows the updated name
        assertEquals("English (2)", ((TextView) top.findViewById(R.id.jpnBtn)).getText().toString());
    }

    @Test
    public void failedSyncIsRolledBackAndStartGoesOn() throws Exception {
        Map<String, Object> broken = AppMain.language("de", "Deutsch", 5);
        // A statement against a missing table makes the sync fail. The expected rows lack fr as
        // well, so the whole sync is undone and not only the failing language.
        broken.put("sql", Arrays.asList("INSERT INTO no_such_table VALUES (1)"));
        Activity top = startWith(Arrays.asList(french(), broken));

        assertEquals("ja|日本語|1|0|1\nen|English|2|0|1\nzh-HanS|简体中文|3|0|0\n", langRows(top));
        // Startup goes on after the failed sync, and the button shows the English name already
        // held.
        assertFalse(top.isFinishing());
        assertEquals("English", ((TextView) top.findViewById(R.id.jpnBtn)).getText().toString());
    }
}
