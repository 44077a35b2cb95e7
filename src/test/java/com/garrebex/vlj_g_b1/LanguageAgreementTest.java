/*
 * Checks the first start's language dialog and terms of use, the Top's language button and the
 * separate agreement screen. The helpers share the list of dialogs that Robolectric records. A
 * test counts the dialogs shown so far, acts, then looks only at dialogs shown after that count,
 * so a dialog already on the list is not taken for a new one. The chosen language is read back
 * from the "grammer" shared preferences and the agreement from the USER_AGREEMENT preference. Each
 * test starts the Top again to see what a later start remembers.
 */
package com.garrebex.vlj_g_b1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garrebex.AppMain;
import com.garrebex.vlj_common.util.Preferences;
import com.garrebex.vlj_g_b1.bean.LanguageBean;

import jp.co.nttls.vlj.g.b2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The first start's language choice and user agreement, the Top's language button, and UserAgreementActivity. */
@RunWith(RobolectricTestRunner.class)
public class LanguageAgreementTest {

    /** The showing dialog shown since the given count of dialogs that holds a view with the id, or null. */
    static Dialog dialogWith(int viewId, int since) {
        // Idles the main looper first, so dialogs posted by a click or a start are shown before
        // the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Searches from the newest dialog back to index since, so of two matching dialogs the
        // latest showing one wins; a since of 0 searches the whole list.
        for (int i = shown.size() - 1; i >= since; i--) {
            if (shown.get(i).isShowing() && shown.get(i).findViewById(viewId) != null) {
                return shown.get(i);
            }
        }
        return null;
    }

    static String grammer(String key) {
        // Reads a string from the app's "grammer" preferences file; the result is null when the
        // key is absent.
        return RuntimeEnvironment.getApplication().getSharedPreferences("grammer", Context.MODE_PRIVATE).getString(key, null);
    }

    /** Taps the language row showing the name; the choice is saved about 500 ms later. */
    static void chooseLanguage(Dialog dialog, String name) throws Exception {
        ListView list = (ListView) dialog.findViewById(R.id.language_selection);
        int row = -1;
        // Keeps the last row whose display name matches; the rows hold LanguageBean items.
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(((LanguageBean) list.getItemAtPosition(i)).displayName)) {
                row = i;
            }
        }
        shadowOf(list).performItemClick(row);
        // Waiting up to 30 s for the dialog to hide lets callers read the stored language as soon
        // as this returns.
        AppMain.waitFor(() -> !dialog.isShowing(), 30000);
    }

    static String text(Activity top, int id) {
        return ((TextView) top.findViewById(id)).getText().toString();
    }

    /** First start: the language dialog lists the lang table's offered rows; the choice leads to the agreement. */
    private static Dialog firstStartUpToAgreement(Activity top, String language) throws Exception {
        Dialog languages = dialogWith(R.id.language_selection, 0);
        assertNotNull("the first start asks for the language", languages);
        // The screen text has one line per text view in the form "  [id name] text", so checking
        // the first three lines pins the title and the order of the offered languages.
        String shown = AppMain.screenText(languages.getWindow().getDecorView());
        assertTrue(shown, shown.startsWith("  [language_selection_title] Choose your language\n"
                + "  [language_select_row_lang] 日本語\n  [language_select_row_lang] English\n"));
        // zh-HanS has version 0 in the lang table (no content yet) and is not offered
        assertFalse(shown.contains("简体中文"));
        chooseLanguage(languages, language);
        // A since of 0 searches all dialogs, but the language dialog is hidden by now, so only the
        // showing dialog that holds a web view can match.
        Dialog agreement = dialogWith(R.id.webView, 0);
        assertNotNull("the agreement follows the language", agreement);
        return agreement;
    }

    @Test
    public void languageButtonTurnsTopToEnglishAndIsRemembered() throws Exception {
        Activity top = AppMain.start("b1");
        Dialog agreement = firstStartUpToAgreement(top, "日本語");
        // button1 is the agreement's Agree button, as the screen text in the next test shows.
        agreement.findViewById(R.id.button1).performClick();
        assertEquals("ja", grammer("select_lang"));
        assertEquals("日本語", text(top, R.id.jpnBtn));
        assertEquals("文法のしくみ", text(top, R.id.ezoesikiMenuBtn));

        // The count is taken before the tap, so only a dialog opened by this tap is found.
        int before = ShadowDialog.getShownDialogs().size();
        top.findViewById(R.id.jpnBtn).performClick();
        Dialog languages = dialogWith(R.id.language_selection, before);
        // Reopened from the Top, the dialog shows its OK button and a Japanese title, because
        // Japanese is now the chosen language.
        assertEquals(View.VISIBLE, languages.findViewById(R.id.language_selection_ok).getVisibility());
        assertEquals("表示言語を選んでください", ((TextView) languages.findViewById(R.id.language_selection_title)).getText().toString());
        chooseLanguage(languages, "English");
        assertEquals("en", grammer("select_lang"));
        assertEquals("English", grammer("select_lang_disp"));
        assertEquals("English", text(top, R.id.jpnBtn));
        assertEquals("How Japanese works", text(top, R.id.ezoesikiMenuBtn));

        // A fresh start reads the stored language back, so the Top comes up in English without
        // asking again.
        Activity next = AppMain.start("b1");
        assertEquals("English", text(next, R.id.jpnBtn));
        assertEquals("How Japanese works", text(next, R.id.ezoesikiMenuBtn));
    }

    @Test
    public void agreeingIsStoredAndNotAskedAgain() throws Exception {
        Activity top = AppMain.start("biz");
        Dialog agreement = firstStartUpToAgreement(top, "English");
        assertEquals("  [titleTextView] Terms of use\n  [button1] Agree\n  [button2] Disagree\n",
                AppMain.screenText(agreement.getWindow().getDecorView()));
        // Choosing the language alone leaves the agreement unstored; only Agree sets it.
        assertFalse(Preferences.getBoolean("USER_AGREEMENT", false));
        int before = ShadowDialog.getShownDialogs().size();
        agreement.findViewById(R.id.button1).performClick();
        assertTrue(Preferences.getBoolean("USER_AGREEMENT", false));
        assertFalse(agreement.isShowing());
        // the start goes on to the licence check: never signed in, so the login dialog
        assertNotNull(dialogWith(R.id.loginUserEditText, before));
        assertFalse(top.isFinishing());

        // Recounted, so the dialogs from the first start are skipped when the next start is
        // checked.
        before = ShadowDialog.getShownDialogs().size();
        AppMain.start("biz");
        assertNull("no language question on the next start", dialogWith(R.id.language_selection, before));
        assertNull("no agreement on the next start", dialogWith(R.id.webView, before));
        assertNotNull(dialogWith(R.id.loginUserEditText, before));
    }

    @Test
    public void disagreeingClosesTheAppAndAsksAgain() throws Exception {
        Activity top = AppMain.start("b1");
        Dialog agreement = firstStartUpToAgreement(top, "English");
        int before = ShadowDialog.getShownDialogs().size();
        agreement.findViewById(R.id.button2).performClick();
        // Disagreeing finishes the Top and leaves the agreement unstored, so the next start runs
        // the first-start questions again from the language dialog.
        assertTrue(top.isFinishing());
        assertFalse(Preferences.getBoolean("USER_AGREEMENT", false));
        assertNull("no sign-in after disagreeing", dialogWith(R.id.loginUserEditText, before));

        before = ShadowDialog.getShownDialogs().size();
        AppMain.start("b1");
        assertNotNull("asked again on the next start", dialogWith(R.id.language_selection, before));
    }

    @Test
    public void userAgreementActivityStoresAgreementAndOpensTop() {
        Activity screen = Robolectric.buildActivity(UserAgreementActivity.class).setup().get();
        button(screen, 0).performClick(); // cancel
        assertTrue(screen.isFinishing());
        assertFalse(Preferences.getBoolean("USER_AGREEMENT", false));
        // Cancel starts no activity, so the next started intent is null.
        assertNull(shadowOf(screen).getNextStartedActivity());

        screen = Robolectric.buildActivity(UserAgreementActivity.class).setup().get();
        button(screen, 1).performClick(); // ok
        assertTrue(Preferences.getBoolean("USER_AGREEMENT", false));
        // OK stores the agreement, starts the Top and finishes this screen.
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(TopActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    /** The layout's buttons in order: cancel, ok. */
    private static View button(Activity screen, int index) {
        // Takes the first child of the content view as the layout's root and picks its child by
        // index, so reordering the layout's children changes which button is tapped.
        ViewGroup content = (ViewGroup) screen.findViewById(android.R.id.content);
        return ((ViewGroup) content.getChildAt(0)).getChildAt(index);
    }
}
