/*
 * Checks the class choice on the Top and where Start then leads, in both the biz and b1 editions,
 * and the chapter choice dialog of the grammar menu. A Top is started through AppMain and handed a
 * sign-in answer through onSuccess, then tested once it unlocks. The class and chapter dialogs are
 * found by their "SelectionFragment" tag and driven by item clicks. Each choice is judged by the
 * SELECT_CLASS_CLASS_ID, SELECT_CLASS_CLASS_NAME and SELECT_CHAPTER_ID preferences, by the class
 * button's text and by the activity that Start opens. The chapter test also turns on CloseGuard to
 * check that the chapter listings close their cursors.
 */
package com.garrebex.vlj_g_b1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garrebex.AppMain;
import com.garrebex.vlj_common.activity.CommonAuthActivity;
import com.garrebex.vlj_common.connection.bean.AuthResultBean;
import com.garrebex.vlj_common.connection.bean.LevelResponse;
import com.garrebex.vlj_common.util.Preferences;
import com.garrebex.vlj_g_b1.bean.LevelBean;
import com.garrebex.vlj_g_b1.database.ChapterDao;
import com.garrebex.vlj_g_b1biz.TopActivity;

import dalvik.system.CloseGuard;

import jp.co.nttls.vlj.g.b2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.List;

/** The class choice on the Top, where the Top's Start button then leads, and the chapter choice of the grammar menu. */
@RunWith(RobolectricTestRunner.class)
public class ClassChapterSelectionTest {

    @Before
    public void forgetLevel() {
        // The biz and b1 Top classes both keep the current level in static state, which outlives
        // one test's activity, so each test starts with no level chosen.
        TopActivity.setCurrentLevel(null);
        com.garrebex.vlj_g_b1.TopActivity.selectedLevel = null;
    }

    private static LevelResponse level(String id, String name) {
        LevelResponse level = new LevelResponse();
        level.setLevel_id(id);
        level.setLevel_name(name);
        // Every level gets content version 1.
        level.setContent_version(1);
        return level;
    }

    /** The edition's Top after a successful sign-in answer (its levels) is handed to it as the auth task does. */
    private static FragmentActivity signedInTop(String edition) throws Exception {
        FragmentActivity top = (FragmentActivity) AppMain.start(edition);
        AuthResultBean success = new AuthResultBean();
        // The two levels end in ,1 and ,2 after the comma, which sets their order in the class
        // list.
        ArrayList<LevelResponse> levels = new ArrayList<>();
        levels.add(level("gra_b1-lesson", "Beginner 1-Lessons,1"));
        levels.add(level("gra_b2-course", "Beginner 2-Course,2"));
        success.setLevel_list(levels);
        ((CommonAuthActivity) top).onSuccess(success);
        // The Top takes taps once topImgDummy is GONE.
        AppMain.waitFor(() -> top.findViewById(R.id.topImgDummy).getVisibility() == View.GONE, 30000);
        return top;
    }

    private static DialogFragment shownDialog(FragmentActivity activity) throws Exception {
        // Polls for up to 30000 ms, since the dialog arrives through a fragment transaction and
        // not at once.
        AppMain.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("SelectionFragment") != null, 30000);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SelectionFragment");
    }

    /** Taps the class button, checks the listed classes and taps the named one; returns when the dialog has closed. */
    private static void chooseClass(FragmentActivity top, String name) throws Exception {
        // At 1100 ms the sleep is just over that second, so a second chooseClass in the same test
        // is not dropped.
        Thread.sleep(1100); // the Top ignores a tap within a second of the last one
        top.findViewById(R.id.classesBtn).performClick();
        DialogFragment dialog = shownDialog(top);
        ListView list = (ListView) dialog.getDialog().findViewById(R.id.class_selection);
        ListAdapter adapter = list.getAdapter();
        // the common level is not a class; classes are sorted by the number after the comma
        assertEquals(2, adapter.getCount());
        int position = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter build a fresh row, so reading it leaves the
            // list's own rows alone.
            View row = adapter.getView(i, null, list);
            String text = ((TextView) row.findViewById(R.id.class_select_row_lang)).getText().toString();
            assertEquals(i == 0 ? "Beginner 1" : "Beginner 2", text);
            // Keeps the index of the row whose text equals name, so the click below goes to that
            // class.
            position = text.equals(name) ? i : position;
        }
        // Clicks with the row view, its position and the position as id, as a tap on that row
        // would.
        list.performItemClick(adapter.getView(position, null, list), position, position);
        // Returns only once the fragment is removed, so the stored choice can be read right away.
        AppMain.waitFor(() -> !dialog.isAdded(), 30000);
    }

    @Test
    public void chosenClassIsStoredAndStartFollowsItsFlag() throws Exception {
        chooseClassesOnTheTop("biz");
    }

    @Test
    public void chosenClassBecomesTheCurrentLevelInTheB1EditionToo() throws Exception {
        chooseClassesOnTheTop("b1");
    }

    private static void chooseClassesOnTheTop(String edition) throws Exception {
        FragmentActivity top = signedInTop(edition);
        TextView classButton = (TextView) top.findViewById(R.id.classesBtn);
        // Before any choice, the button shows Beginner 2, the class of gra_b2-course.
        assertEquals("Beginner 2", classButton.getText().toString());

        chooseClass(top, "Beginner 1");
        assertEquals("gra_b1", Preferences.getString("SELECT_CLASS_CLASS_ID", null));
        assertEquals("Beginner 1", Preferences.getString("SELECT_CLASS_CLASS_NAME", null));
        // Choosing a class stores all of its chapters: "1,2" for gra_b1 and "3,4" for gra_b2.
        assertEquals("1,2", Preferences.getString("SELECT_CHAPTER_ID", null));
        assertEquals("Beginner 1", classButton.getText().toString());
        // The biz Top class's getCurrentLevel is read in both editions and must return the chosen
        // level.
        LevelBean level = TopActivity.getCurrentLevel(top);
        assertEquals("gra_b1", level.level_id);
        // With flag false, Start opens GrammarSelectionActivity; with flag true, as for gra_b2
        // below, it opens GrammarMenuActivity.
        assertFalse(level.flag);
        top.findViewById(R.id.startBtn).performClick();
        // getNextStartedActivity takes the intent off Robolectric's queue, so the second check
        // sees only the second Start.
        assertEquals(GrammarSelectionActivity.class.getName(),
                shadowOf(top).getNextStartedActivity().getComponent().getClassName());

        chooseClass(top, "Beginner 2");
        assertEquals("gra_b2", Preferences.getString("SELECT_CLASS_CLASS_ID", null));
        assertEquals("3,4", Preferences.getString("SELECT_CHAPTER_ID", null));
        assertEquals("gra_b2", TopActivity.getCurrentLevel(top).level_id);
        assertTrue(TopActivity.getCurrentLevel(top).flag);
        top.findViewById(R.id.startBtn).performClick();
        assertEquals(GrammarMenuActivity.class.getName(),
                shadowOf(top).getNextStartedActivity().getComponent().getClassName());
    }

    /** A sign-in answer without levels stores no class; the class button still opens the class choice. */
    private static void classChoiceOpensWithNoClassStored(String edition) throws Exception {
        // The answer holds no levels, yet the wait below still needs the Top to unlock before the
        // button is tapped.
        FragmentActivity top = (FragmentActivity) AppMain.start(edition);
        ((CommonAuthActivity) top).onSuccess(new AuthResultBean());
        AppMain.waitFor(() -> top.findViewById(R.id.topImgDummy).getVisibility() == View.GONE, 30000);
        top.findViewById(R.id.classesBtn).performClick();
        shownDialog(top);
    }

    @Test
    public void classChoiceOpensBeforeAnyClassIsStored() throws Exception {
        classChoiceOpensWithNoClassStored("biz");
    }

    @Test
    public void classChoiceOpensBeforeAnyClassIsStoredInTheB1EditionToo() throws Exception {
        classChoiceOpensWithNoClassStored("b1");
    }

    private static ChapterSelectDialog openChapters(GrammarMenuActivity menu) throws Exception {
        // the chapter button is the first view above the category buttons
        ((ViewGroup) menu.findViewById(R.id.textView1).getParent()).getChildAt(0).performClick();
        return (ChapterSelectDialog) shownDialog(menu);
    }

    private static void tapChapter(ChapterSelectDialog dialog, int position) {
        ExpandableListView list = (ExpandableListView) dialog.getDialog().findViewById(R.id.listView1);
        // Converts group 0 and the child index into the list's flat position, which
        // performItemClick expects in place of the child index.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, position));
        list.performItemClick(list.getExpandableListAdapter().getChildView(0, position, false, null, list), flat, 0);
    }

    private static void menuLanguage(String lang) {
        // Mode 0 is MODE_PRIVATE, and commit writes synchronously, so the menu built afterwards
        // sees "en".
        RuntimeEnvironment.getApplication().getSharedPreferences("grammer", 0).edit().putString("select_lang", lang).commit();
    }

    @Test
    public void chosenChaptersAreStoredAndNoneIsRefused() throws Exception {
        AppMain.start("biz");
        CloseGuard.setEnabled(true); // records where each cursor left open was made
        // A class is stored but no SELECT_CHAPTER_ID, so the menu fills that in when it is
        // created.
        Preferences.putString("SELECT_CLASS_CLASS_ID", "gra_b2");
        Preferences.putString("SELECT_CLASS_CLASS_NAME", "Beginner 2");
        menuLanguage("en");
        // setup() runs create, start and resume, so the menu's startup has already stored the
        // chapters.
        GrammarMenuActivity menu = Robolectric.buildActivity(GrammarMenuActivity.class).setup().get();
        // with none stored yet, the menu takes every chapter of the class
        assertEquals("3,4", Preferences.getString("SELECT_CHAPTER_ID", null));

        ChapterSelectDialog dialog = openChapters(menu);
        ExpandableListView list = (ExpandableListView) dialog.getDialog().findViewById(R.id.listView1);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // gra_b2 has two chapters, matching the stored "3,4".
        assertEquals(2, adapter.getChildrenCount(0));
        View first = adapter.getChildView(0, 0, false, null, list);
        assertEquals("第1章　動詞と文の形", ((TextView) first.findViewById(R.id.language_select_row_lang)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.language_select_row_checked).getVisibility());
        // Tapping the first chapter unchecks it, so OK stores only the other one, "4", and the
        // dialog closes.
        tapChapter(dialog, 0);
        dialog.getDialog().findViewById(R.id.class_selection_ok).performClick();
        // Idles so the dismissal and the store are done before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("4", Preferences.getString("SELECT_CHAPTER_ID", null));
        assertFalse(dialog.isAdded());

        ChapterSelectDialog again = openChapters(menu);
        list = (ExpandableListView) again.getDialog().findViewById(R.id.listView1);
        // The reopened dialog takes its checks from the stored value, so the first chapter shows
        // unchecked.
        assertEquals(View.INVISIBLE, list.getExpandableListAdapter().getChildView(0, 0, false, null, list)
                .findViewById(R.id.language_select_row_checked).getVisibility());
        // Unchecking the only chapter still checked would leave none, so OK is refused with an
        // alert, the dialog stays open and "4" stays stored.
        tapChapter(again, 1);
        again.getDialog().findViewById(R.id.class_selection_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please choose at least one chapter.", shadowOf(alert).getMessage().toString());
        assertTrue(again.isAdded());
        assertEquals("4", Preferences.getString("SELECT_CHAPTER_ID", null));
        // the chapter listings closed their cursors (read again if a finalizer changed the list meanwhile)
        List<Throwable> unclosed = null;
        // getErrors can throw ConcurrentModificationException while a finalizer adds an error, so
        // the read repeats until it returns a list.
        while (unclosed == null) {
            try {
                unclosed = ShadowCloseGuard.getErrors();
            } catch (ConcurrentModificationException finalizing) {
            }
        }
        for (Throwable open : unclosed) {
            // Only unclosed resources created through ChapterDao fail the test; those from other
            // code are ignored.
            assertFalse(Arrays.toString(open.getStackTrace()).contains(ChapterDao.class.getName()));
        }
        // Turned off again, so later tests record no close guard errors.
        CloseGuard.setEnabled(false);
    }
}
