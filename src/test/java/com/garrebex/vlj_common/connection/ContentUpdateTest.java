/*
 * Checks the content update that follows a successful sign-in on the biz Top, using zips that the
 * test builds and serves from a temporary folder over a local HTTP server. Each test builds
 * password-protected zips with zip4j and lists them as DiffUrl entries in an AuthResultBean. It
 * hands that answer to the Top through signedIn and accepts the update dialog, after which the app
 * downloads the zips, checks their MD5, unzips them and runs order.txt against its SQLite
 * database. A successful update is judged by the extracted files, the database rows, Preferences
 * and the Top unlocking. A failed one is judged by the MID of the error dialog and by nothing
 * having been installed.
 */
package com.garrebex.vlj_common.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrebex.AppMain;
import com.garrebex.vlj_common.activity.CommonAuthActivity;
import com.garrebex.vlj_common.connection.bean.AuthResultBean;
import com.garrebex.vlj_common.connection.bean.DiffUrl;
import com.garrebex.vlj_common.connection.bean.LevelResponse;
import com.garrebex.vlj_common.dialog.ProgressDialogFragment;
import com.garrebex.vlj_common.util.Preferences;
import com.sun.net.httpserver.HttpServer;

import jp.co.nttls.vlj.g.b2.R;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import standin.ContentServer;

/**
 * Content update behind the sign-in gate: the answer a successful sign-in would hold is handed to the Top
 * (biz edition), the user accepts the update, and the app's DiffDownloadTask, DiffVerifyTask and UnzipTask
 * fetch, check and install password-protected zips served by the content stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentUpdateTest {
    /**
     * Two SQL statements, each on its own line ending in a newline, which add lesson group 30 at
     * level gra_b0 and lesson 30 in it; tests read these ids back to see whether the order ran.
     */
    private static final String GOOD_ORDER = "INSERT INTO lesson_group(id, lesson_group_name, lesson_group_name_e, level_id, sort)"
            + " VALUES (30, 'はじめの章', 'First chapter', 'gra_b0', 1)\n"
            + "INSERT INTO lesson(id, lesson_group_id, lesson_no, name, name_e, sort) VALUES (30, 30, 'L0', 'あいさつ', 'Greetings', 1)\n";

    private HttpServer server;
    /**
     * The folder the server hands files out from; zip writes into it, and a test can add a file
     * later to make a missing download appear.
     */
    private File served;
    /**
     * Ends in "/content/", so a DiffUrl's url is this plus the zip's file name.
     */
    private String base;

    @Before
    public void startContentServer() throws Exception {
        // A new temp folder for each test, so names like gra_b0.zip never meet a file another test
        // left.
        served = Files.createTempDirectory("served").toFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Handlers are registered before start.
        ContentServer.register(server, served);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/content/";
    }

    @After
    public void stopContentServer() {
        server.stop(0);
    }

    private static void write(File f, String text) throws Exception {
        // Creates images/, sounds/ or html/ under the root as needed; the result of mkdirs is not
        // checked, so an existing folder is fine.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** A content zip built from text: one root folder with images/, sounds/, html/ and order.txt. */
    private File zip(String name, String root, String password, int encryption, String order) throws Exception {
        // The root folder sits in a fresh temp folder so that its name is exactly root, and adding
        // the folder puts every entry under that name.
        File folder = new File(Files.createTempDirectory("src").toFile(), root);
        // Each file's text comes from root, e.g. "image gra_b0", so the update test can tell which
        // zip each extracted file came from.
        write(new File(folder, "images/" + root + "_card.png"), "image " + root);
        write(new File(folder, "sounds/" + root + "_1a.mp3"), "sound " + root);
        write(new File(folder, "html/" + root + ".html"), "<p>" + root + "</p>");
        write(new File(folder, "order.txt"), order);
        ZipParameters p = new ZipParameters();
        p.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
        // Every file is encrypted with the given method, AES or the standard zip method, under the
        // one password.
        p.setEncryptFiles(true);
        p.setEncryptionMethod(encryption);
        p.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
        p.setPassword(password);
        // Written into the served folder, so the server offers it under its own name.
        File out = new File(served, name);
        new ZipFile(out).addFolder(folder, p);
        return out;
    }

    private static String md5(File f) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Lowercase hex of the MD5 of the whole file, 32 characters; a DiffUrl hash is given in
        // exactly this form unless a test alters it.
        for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath()))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static LevelResponse level(String id, String name, int version) {
        LevelResponse l = new LevelResponse();
        l.setLevel_id(id);
        l.setLevel_name(name);
        l.setContent_version(version);
        return l;
    }

    /**
     * Size and url come from the real zip, while hash and pass are passed in, so a test can give a
     * wrong hash or password.
     */
    private DiffUrl diff(String levelId, int version, File zip, String hash, String pass) {
        DiffUrl d = new DiffUrl();
        d.setLevel_id(levelId);
        d.setContent_version(version);
        d.setFilename(zip.getName());
        d.setFilesize(zip.length());
        d.setUrl(base + zip.getName());
        d.setHash(hash);
        d.setPass(pass);
        return d;
    }

    /** The answer: the known level, the new level gra_b0-course, and the given content zips. */
    private static AuthResultBean answer(DiffUrl... diffs) {
        AuthResultBean bean = new AuthResultBean();
        bean.setSession_id("session-1");
        // 86,400,000 ms is one day, so the answer is valid for a day and in grace for two.
        bean.setValid_period(System.currentTimeMillis() + 86400000L);
        bean.setGrace_period(System.currentTimeMillis() + 2 * 86400000L);
        // gra_b1-lesson is a level the app already has; content version 2 raises it, while
        // gra_b0-course comes new at version 1.
        bean.getLevel_list().add(level("gra_b1-lesson", "Beginner 1-Lessons,1", 2));
        bean.getLevel_list().add(level("gra_b0-course", "Starter-Course,0", 1));
        for (DiffUrl d : diffs) {
            bean.getDiffurl_list().add(d);
        }
        return bean;
    }

    /** Hands the answer over as AuthRequestTask does: its progress dialog (C15) comes and goes, then onSuccess. */
    public static void signedIn(CommonAuthActivity top, AuthResultBean answer) {
        ProgressDialogFragment progress = ProgressDialogFragment.newInstance(top.lookupMessage("C15"), 3);
        // commitAllowingStateLoss lets the transaction go through even if the activity's state was
        // already saved.
        top.getSupportFragmentManager().beginTransaction().add(progress, null).commitAllowingStateLoss();
        // Idling between add and remove lets the fragment's dialog be created and shown before it
        // goes, so onSuccess follows a real show and dismiss.
        ShadowLooper.idleMainLooper();
        top.getSupportFragmentManager().beginTransaction().remove(progress).commitAllowingStateLoss();
        top.onSuccess(answer);
    }

    public static Dialog dialogWith(int id) {
        // Walks the shown dialogs from newest to oldest and returns the first one that is showing
        // and holds the view, or null if none does, which the waitFor conditions rely on before
        // the dialog appears.
        for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
            Dialog d = ShadowDialog.getShownDialogs().get(i);
            if (d.isShowing() && d.findViewById(id) != null) {
                return d;
            }
        }
        return null;
    }

    /** Starts the biz Top, hands it the answer and accepts the offered update (DiffUpdateDialog, C18). */
    private static Activity update(AuthResultBean answer) throws Exception {
        Activity top = AppMain.start("biz");
        signedIn((CommonAuthActivity) top, answer);
        // The size label marks the update offer; the test waits up to 30000 ms for it, then
        // accepts and returns while the app's tasks run on.
        AppMain.waitFor(() -> dialogWith(R.id.sizeLabel) != null, 30000);
        dialogWith(R.id.sizeLabel).findViewById(R.id.button1).performClick();
        return top;
    }

    private static String mid() {
        Dialog d = dialogWith(R.id.midTextView);
        // Returns an empty string when no dialog shows a MID, so callers can use contains or
        // endsWith without a null check.
        return d == null ? "" : ((TextView) d.findViewById(R.id.midTextView)).getText().toString();
    }

    /** Waits for the error dialog 1010 that ends a failed update, and returns its MID; the Top stays locked. */
    private static String failingUpdate(Activity top) throws Exception {
        // "1000101" is a prefix of 10001010, 10001011 and 10001012, so one wait serves every
        // failure and the caller checks the full MID with endsWith.
        AppMain.waitFor(() -> mid().contains("1000101"), 20000);
        assertEquals(View.VISIBLE, top.findViewById(R.id.topImgDummy).getVisibility());
        assertFalse(Preferences.getBoolean("isDiffDownloaded", false));
        return mid();
    }

    private static String query(Activity top, String sql, String... args) {
        // Opens the app's database file with flag 0, read-write; args bind to the ? marks in
        // order.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(top.getDatabasePath("grammar_memorization.sqlite").getPath(), null, 0);
        try (Cursor c = db.rawQuery(sql, args)) {
            StringBuilder out = new StringBuilder();
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // Columns are joined by "|" and each row ends in ";", so one row with 30 and
                    // gra_b0 reads "30|gra_b0;" and no rows give "".
                    out.append(i == 0 ? "" : "|").append(c.getString(i));
                }
                out.append(';');
            }
            return out.toString();
        } finally {
            // Closed in finally, after the cursor, even if the query throws.
            db.close();
        }
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void updateInstallsNewAndChangedLevelsAndSelectsTheNewClass() throws Exception {
        // b0 uses AES and b1 the standard method, so one update covers both decryption paths.
        File b0 = zip("gra_b0.zip", "gra_b0", "b0-pass", Zip4jConstants.ENC_METHOD_AES, GOOD_ORDER);
        // b1's order has an empty line between two updates; only the first should run.
        File b1 = zip("gra_b1_v2.zip", "gra_b1", "b1-pass", Zip4jConstants.ENC_METHOD_STANDARD,
                "UPDATE lesson SET name_e = 'This morning' WHERE id = 1\n\nUPDATE lesson SET name_e = 'after the empty line' WHERE id = 2\n");
        Activity top = update(answer(diff("gra_b0-course", 1, b0, md5(b0), "b0-pass"),
                diff("gra_b1-lesson", 2, b1, md5(b1), "b1-pass")));
        // topImgDummy going GONE shows that the update finished and the Top unlocked.
        AppMain.waitFor(() -> top.findViewById(R.id.topImgDummy).getVisibility() == View.GONE, 20000);

        File files = top.getFilesDir();
        for (String root : new String[] {"gra_b0", "gra_b1"}) {
            assertEquals("image " + root, read(new File(files, "images/" + root + "_card.png")));
            assertEquals("sound " + root, read(new File(files, "sounds/" + root + "_1a.mp3")));
            assertEquals("<p>" + root + "</p>", read(new File(files, "html/" + root + ".html")));
        }
        // The zip folder under files is empty after installing, so no downloaded zip is left
        // behind.
        assertEquals(0, new File(files, "zip").list().length);
        // order.txt ran up to its first empty line
        assertEquals("30|gra_b0;", query(top, "SELECT id, level_id FROM lesson_group WHERE id = ?", "30"));
        // Lesson 1 has its new name while lesson 3 keeps its old one, so the update touched only
        // id 1.
        assertEquals("This morning;Where do you study every day?;",
                query(top, "SELECT name_e FROM lesson WHERE id IN (?, ?) ORDER BY id", "1", "3"));
        // Lesson 2's statement came after the empty line, so lesson 2 keeps its earlier name.
        assertEquals("What did you eat yesterday?;", query(top, "SELECT name_e FROM lesson WHERE id = ?", "2"));
        // content versions: the new level is recorded, the known one raised
        assertEquals("Starter-Course,0|1;", query(top, "SELECT level_name, contents_version FROM level WHERE level_id = ?", "gra_b0-course"));
        // The new level's row carries the name from the answer and version 1, and the known level
        // now reads version 2.
        assertEquals("2;", query(top, "SELECT contents_version FROM level WHERE level_id = ?", "gra_b1-lesson"));
        assertTrue(Preferences.getBoolean("isDiffDownloaded", false));

        // only the new level (content version 1) was recorded in SP_KEY_NEW_CLASS_ID, and it becomes the class
        assertEquals("gra_b0", Preferences.getString("SELECT_CLASS_CLASS_ID", ""));
        // A default of "x" makes this prove the key was emptied after use, not simply never set.
        assertEquals("", Preferences.getString("SP_KEY_NEW_CLASS_ID", "x"));
        // The button shows "Starter", the part of "Starter-Course,0" before the dash.
        assertEquals("Starter", ((TextView) top.findViewById(R.id.classesBtn)).getText().toString());
        top.findViewById(R.id.classesBtn).performClick();
        // Idles so the class dialog the click opens is shown before its text is read.
        ShadowLooper.idleMainLooper();
        String classes = AppMain.screenText(dialogWith(R.id.class_selection).getWindow().getDecorView());
        // Starter, numbered 0 after its comma, must come before Beginner 1 and Beginner 2; the
        // whole screen text is the failure message.
        assertTrue(classes, classes.indexOf("Starter") < classes.indexOf("Beginner 1")
                && classes.indexOf("Beginner 1") < classes.indexOf("Beginner 2"));
    }

    @Test
    public void downloadFailureEndsInTheRetryDialogAndRetryInstalls() throws Exception {
        File b0 = zip("gra_b0.zip", "gra_b0", "b0-pass", Zip4jConstants.ENC_METHOD_AES, GOOD_ORDER);
        DiffUrl late = diff("gra_b0-course", 1, b0, md5(b0), "b0-pass");
        // The url names late.zip, which is not yet in the served folder, so the download fails
        // while name, size and hash still describe gra_b0.zip.
        late.setUrl(base + "late.zip");
        Activity top = update(answer(late));
        // A MID ending in 10001012 marks the failed download, and the zip folder is left empty.
        assertTrue(failingUpdate(top).endsWith("10001012"));
        assertEquals(0, new File(top.getFilesDir(), "zip").list().length);

        // once the server has the file, the dialog's retry (C27) downloads and installs it
        Files.copy(b0.toPath(), new File(served, "late.zip").toPath());
        // Once the same bytes exist under the new name, size and hash match, and the error
        // dialog's first button runs the update again without a new sign-in answer.
        dialogWith(R.id.midTextView).findViewById(R.id.button1).performClick();
        AppMain.waitFor(() -> top.findViewById(R.id.topImgDummy).getVisibility() == View.GONE, 20000);
        assertEquals("1;", query(top, "SELECT contents_version FROM level WHERE level_id = ?", "gra_b0-course"));
    }

    @Test
    public void hashMismatchDeletesTheDownload() throws Exception {
        File b0 = zip("gra_b0.zip", "gra_b0", "b0-pass", Zip4jConstants.ENC_METHOD_AES, GOOD_ORDER);
        // Upper-casing changes only the letter case of the MD5, and the update still fails with
        // MID 10001010, so the hash is compared with case.
        Activity top = update(answer(diff("gra_b0-course", 1, b0, md5(b0).toUpperCase(), "b0-pass")));
        assertTrue(failingUpdate(top).endsWith("10001010"));
        // The downloaded file is deleted and nothing is extracted.
        assertEquals(0, new File(top.getFilesDir(), "zip").list().length);
        assertFalse(new File(top.getFilesDir(), "images/gra_b0_card.png").exists());
    }

    @Test
    public void wrongZipPasswordInstallsNothing() throws Exception {
        File b0 = zip("gra_b0.zip", "gra_b0", "b0-pass", Zip4jConstants.ENC_METHOD_AES, GOOD_ORDER);
        // A wrong password fails with MID 10001011 and leaves no extracted file, no lesson group
        // row and no level row.
        Activity top = update(answer(diff("gra_b0-course", 1, b0, md5(b0), "wrong")));
        assertTrue(failingUpdate(top).endsWith("10001011"));
        assertFalse(new File(top.getFilesDir(), "images/gra_b0_card.png").exists());
        assertEquals("", query(top, "SELECT id FROM lesson_group WHERE id = ?", "30"));
        assertEquals("", query(top, "SELECT id FROM level WHERE level_id = ?", "gra_b0-course"));
    }

    @Test
    public void badOrderLineRollsBackTheWholeOrder() throws Exception {
        // A third statement aimed at a table that does not exist is added after GOOD_ORDER's two
        // inserts.
        File bad = zip("gra_b0.zip", "gra_b0", "b0-pass", Zip4jConstants.ENC_METHOD_STANDARD,
                GOOD_ORDER + "INSERT INTO no_such_table VALUES (1)\n");
        Activity top = update(answer(diff("gra_b0-course", 1, bad, md5(bad), "b0-pass")));
        // This gives the same MID as a wrong password, so the rollback checks below are what tell
        // the two cases apart.
        assertTrue(failingUpdate(top).endsWith("10001011"));
        // Both inserts came before the failing line, yet neither row remains, so the order's
        // statements are undone together.
        assertEquals("", query(top, "SELECT id FROM lesson_group WHERE id = ?", "30")
                + query(top, "SELECT id FROM lesson WHERE id = ?", "30"));
        assertEquals("", query(top, "SELECT id FROM level WHERE level_id = ?", "gra_b0-course"));
        // Nothing is recorded as the new class, and the downloaded zip is removed.
        assertEquals("", Preferences.getString("SP_KEY_NEW_CLASS_ID", ""));
        assertEquals(0, new File(top.getFilesDir(), "zip").list().length);
    }

    /** Each progress dialog keeps its own bar and text: another one, whose dialog is not made yet, leaves it alone. */
    @Test
    public void progressDialogsKeepTheirOwnText() throws Exception {
        CommonAuthActivity top = (CommonAuthActivity) AppMain.start("biz");
        ProgressDialogFragment shown = ProgressDialogFragment.newInstance("C23", 3);
        top.getSupportFragmentManager().beginTransaction().add(shown, null).commitAllowingStateLoss();
        ShadowLooper.idleMainLooper();
        // next is never added, so it has no dialog; its setProgress must not reach shown's views.
        ProgressDialogFragment next = ProgressDialogFragment.newInstance("C25", 5);
        next.setProgress(2, 2);
        ShadowLooper.idleMainLooper();
        TextView text = (TextView) shown.getDialog().findViewById(R.id.progressTextView);
        // shown still reads (1 / 3) with its bar at 0, untouched by next.
        assertEquals("(1 / 3)", text.getText().toString());
        assertEquals(0, ((ProgressBar) shown.getDialog().findViewById(R.id.progressBar)).getProgress());
        // setProgress(2, 2) on shown, after an idle, moves its own text to (2 / 3).
        shown.setProgress(2, 2);
        ShadowLooper.idleMainLooper();
        assertEquals("(2 / 3)", text.getText().toString());
    }
}
