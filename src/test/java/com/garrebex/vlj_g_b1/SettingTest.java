/*
 * Checks the settings screen. The first test starts the Top, builds the settings screen and cycles
 * the answer-history mode through its three stored values. It then follows the terms and privacy
 * links and picks Japanese from the language dialog fragment, checking the stored value and the
 * relabelled texts. The second test puts one history row and one memorization into the training
 * database. It cancels the delete confirmation and sees both rows remain, then confirms and sees
 * both gone.
 */
package com.garrebex.vlj_g_b1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.garrebex.AppMain;
import com.garrebex.vlj_g_b1.bean.LanguageBean;
import com.garrebex.vlj_g_b1.training.database.TrainingDatabase2;

import jp.co.nttls.vlj.g.b2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Settings: language, answer-history mode, deleting the history, terms and privacy pages. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {

    private static String text(SettingActivity s, int id) {
        return ((TextView) s.findViewById(id)).getText().toString();
    }

    @Test
    public void languageHistoryModeAndLegalPages() throws Exception {
        AppMain.start("b1");
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        SharedPreferences prefs = setting.getSharedPreferences("grammer", 0);
        // The language button starts in English, as the start left it.
        assertEquals("English", text(setting, R.id.jpnBtn));

        // the mode cycles semi-auto, manual, auto and is kept
        String[] modes = {"1", "2", "0"};
        // Each tap moves to the next mode and stores it under answer_histry. The values run 1, 2,
        // 0, so three taps bring the mode back to "0", which the text shows as Auto.
        for (String mode : modes) {
            setting.findViewById(R.id.answerHistryControlBtn).performClick();
            assertEquals(mode, prefs.getString("answer_histry", null));
        }
        assertTrue(text(setting, R.id.answerHistryText).startsWith("Auto"));

        setting.findViewById(R.id.userAgreementTxt).performClick();
        Intent terms = shadowOf(setting).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals(setting.getString(R.string.termofuse), terms.getDataString());
        setting.findViewById(R.id.privacyPolicyTxt).performClick();
        assertEquals(setting.getString(R.string.privacypolicy), shadowOf(setting).getNextStartedActivity().getDataString());

        // choosing Japanese in the language list stores it and relabels the screen
        setting.findViewById(R.id.jpnBtn).performClick();
        // The language dialog is a fragment found by its tag; the wait gives the fragment time to
        // be added before it is read.
        AppMain.waitFor(() -> setting.getSupportFragmentManager().findFragmentByTag("LanguageSelection") != null, 30000);
        LanguageSelectDialog dialog = (LanguageSelectDialog) setting.getSupportFragmentManager().findFragmentByTag("LanguageSelection");
        ListView list = (ListView) dialog.getDialog().findViewById(R.id.language_selection);
        int ja = -1;
        for (int i = 0; i < list.getCount(); i++) {
            if ("日本語".equals(((LanguageBean) list.getAdapter().getItem(i)).displayName)) {
                ja = i;
            }
        }
        // Clicks the row through the ListView, with a row view made by the adapter, so the
        // dialog's item listener runs as it would for a tap.
        list.performItemClick(list.getAdapter().getView(ja, null, list), ja, ja);
        // The dialog is removed once the choice is handled; after that the stored value and the
        // labels can be read.
        AppMain.waitFor(() -> !dialog.isAdded(), 30000);
        assertEquals("ja", prefs.getString("select_lang", null));
        assertEquals("日本語", text(setting, R.id.jpnBtn));
        assertEquals("設定", text(setting, R.id.headerTxtTitle));
        // In Japanese the history text begins with the ※ mark rather than the mode's English name.
        assertTrue(text(setting, R.id.answerHistryText).startsWith("※"));
    }

    /** The history is deleted only once confirmed; then both user tables are empty. */
    @Test
    public void deleteHistoryEmptiesUserTablesAfterConfirmation() throws Exception {
        AppMain.start("b1");
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        TrainingDatabase2 db = new TrainingDatabase2(setting);
        db.initialize();
        // Both rows are for lesson 1, training 101, so the checks below can find them by those
        // ids.
        db.insertHistory(1, 101, 1);
        db.insertMemorization(1, 101, 1);

        // frameLayout2 opens the AlertDialog that asks for confirmation before deleting.
        setting.findViewById(R.id.frameLayout2).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling runs any posted work, so a deletion started by the negative button would show up
        // in the checks that follow.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, db.getTrainingList().size());
        assertNotNull(db.findMemorization(1, 101));

        setting.findViewById(R.id.frameLayout2).performClick();
        confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete all answer history and learned marks?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming empties the history list and removes the memorization for training 101.
        assertEquals(0, db.getTrainingList().size());
        assertNull(db.findMemorization(1, 101));
        db.close();
    }
}
