/*
 * Robolectric tests call AppMain.start("b1") twice in one process to check what a later start
 * does. open and count read the app's SQLite files by name from its database path. learn inserts
 * one row into grammar_memorization, so a count of 1 after the second start shows the user data
 * survived. One test deletes an extracted page and clears TopActivity.selectedLevel before
 * restarting; the other empties the level table and lowers the stored DBVersion so that a replaced
 * content database shows.
 */
package com.garrebex.vlj_g_b1.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import com.garrebex.AppMain;
import com.garrebex.vlj_common.util.Preferences;
import com.garrebex.vlj_g_b1.TopActivity;

import jp.co.nttls.vlj.g.b2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The Splash's StartupTask on a later start and after an app update with an older database version. */
@RunWith(RobolectricTestRunner.class)
public class StartupTaskTest {

    private static SQLiteDatabase open(Activity a, String name) {
        return SQLiteDatabase.openDatabase(a.getDatabasePath(name).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    }

    private static long count(Activity a, String name, String table) {
        SQLiteDatabase db = open(a, name);
        try {
            // Counts the table's rows; the finally block closes the database even if the query
            // throws.
            return DatabaseUtils.queryNumEntries(db, table);
        } finally {
            db.close();
        }
    }

    /** A learned mark, as the training screens record it. */
    private static void learn(Activity a) {
        SQLiteDatabase db = open(a, "grammar_memorization.sqlite");
        // Values are lesson 1, training 2, learned 1; only the row count is checked later.
        db.execSQL("INSERT INTO grammar_memorization(lesson_id, training_id, is_learned) VALUES (?, ?, ?)", new Object[]{1, 2, 1});
        db.close();
    }

    @Test
    public void laterStartNeitherExtractsNorCopiesAgain() throws Exception {
        Activity top = AppMain.start("b1");
        assertTrue(Preferences.getBoolean("html_move", false));
        assertTrue(Preferences.getBoolean("INIT", false));
        File page = new File(top.getFilesDir(), "html/hinshi_ichiran_ja.html");
        // The page is deleted so that a second extraction would bring it back; its absence after
        // restart shows html.zip was not unpacked again.
        assertTrue(page.delete());
        learn(top);
        // a class chosen before (as the class dialog stores it); statics start empty in a new process
        Preferences.putString("SELECT_CLASS_CLASS_ID", "gra_b2");
        Preferences.putString("SELECT_CLASS_CLASS_NAME", "Beginner 2");
        // Cleared so that the class shown on the top screen and its level must be rebuilt from the
        // preferences stored just above.
        TopActivity.selectedLevel = null;

        Activity next = AppMain.start("b1");
        assertFalse("html.zip is extracted once", page.exists());
        assertEquals("the user database is kept", 1, count(top, "grammar_memorization.sqlite", "grammar_memorization"));
        assertEquals("Beginner 2", ((TextView) next.findViewById(R.id.classesBtn)).getText().toString());
        // the class's course flag comes from the level table (gra_b2-course: flag 1)
        assertTrue(TopActivity.selectedLevel.flag);
    }

    @Test
    public void olderDatabaseVersionIsReplacedKeepingUserData() throws Exception {
        Activity top = AppMain.start("b1");
        long levels = count(top, "grammarbiz.sqlite", "level");
        assertTrue(levels > 0);
        SQLiteDatabase content = open(top, "grammarbiz.sqlite");
        content.delete("level", null, null);
        content.close();
        learn(top);
        // 30000 is below the 30320 the start must end with, so the app treats its databases as
        // older and replaces the content one.
        Preferences.putInt("DBVersion", 30000);

        AppMain.start("b1");
        assertEquals(30320, Preferences.getInt("DBVersion", 0));
        assertEquals("the content database comes fresh from the app", levels, count(top, "grammarbiz.sqlite", "level"));
        assertEquals("learned marks are carried over", 1, count(top, "grammar_memorization.sqlite", "grammar_memorization"));
        // The _old copy used for carrying learned marks over must not be left behind.
        assertFalse(top.getDatabasePath("grammar_memorization_old.sqlite").exists());
    }
}
