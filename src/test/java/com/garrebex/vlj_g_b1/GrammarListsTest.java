/*
 * Robolectric tests that walk the grammar course and the lesson list on the shipped data, each
 * from its first screen down to the pattern screen of a tapped row. installed() starts the app and
 * writes the class, chapter and language preferences, and learned() writes learned states into
 * TrainingDatabase2 before any screen opens. The shown() helpers render a list as text: group
 * titles, then for each row its visible texts and the resource name of its star or status icon.
 * This lets one string assertion cover a whole list. The tests follow a tap through the started
 * intent to the next screen. They then check which training the pattern screen will use, through
 * the static TrainingList1Activity.rows and BasePatternActivity.position.
 */
package com.garrebex.vlj_g_b1;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garrebex.AppMain;
import com.garrebex.vlj.training.BasePatternActivity;
import com.garrebex.vlj.training.PatternNormalActivity;
import com.garrebex.vlj.training.PatternTenseActivity;
import com.garrebex.vlj_common.util.Preferences;
import com.garrebex.vlj_g_b1.database.GrammarMemorization;
import com.garrebex.vlj_g_b1.training.database.TrainingDatabase2;
import com.garrebex.vlj_g_b1biz.TopActivity;

import jp.co.nttls.vlj.g.b2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * The grammar course (menu, questions of a category, trainings of a format) and the lesson list (lessons, trainings
 * of a lesson), started behind the sign-in on the shipped data, each down to the pattern screen of the tapped row.
 */
@RunWith(RobolectricTestRunner.class)
public class GrammarListsTest {

    /**
     * The current level is static, so it is cleared before every test; otherwise one test's choice
     * would carry into the next.
     */
    @Before
    public void forgetLevel() {
        TopActivity.setCurrentLevel(null);
    }

    /** The app installed and started (its content in place), with this class and language chosen. */
    private static void installed(String classId, String className, String lang) throws Exception {
        AppMain.start("biz");
        Preferences.putString("SELECT_CLASS_CLASS_ID", classId);
        Preferences.putString("SELECT_CLASS_CLASS_NAME", className);
        Preferences.putString("SELECT_CHAPTER_ID", "");
        // commit() writes synchronously, so the screens opened right afterwards already see the
        // chosen language.
        RuntimeEnvironment.getApplication().getSharedPreferences("grammer", 0).edit().putString("select_lang", lang).commit();
        // Cleared again after the start call, so the level is unset when the screens below open.
        TopActivity.setCurrentLevel(null);
    }

    /** Learned states as the user tables hold them: {lesson id, training id, state}. */
    private static void learned(int[]... records) {
        // Opens the user database, inserts each record and closes it. Every record is in place
        // before a screen reads it.
        TrainingDatabase2 db = new TrainingDatabase2(RuntimeEnvironment.getApplication());
        for (int[] r : records) {
            // Each record is {lesson id, training id, state}. In these tests state 1 shows the
            // correct icon and state 2 the incorrect one.
            db.insertMemorization(r[0], r[1], r[2]);
        }
        db.close();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so its views and
        // lists exist when the test reads them.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String icon(View row) {
        ImageView image = (ImageView) row.findViewById(R.id.rowImgStar);
        // The name of the drawable resource the star image was created from, for example
        // img_memolearn_full, which keeps the expected strings readable.
        return row.getResources().getResourceEntryName(shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** An expandable list as shown: group titles, and per row its texts and star. */
    private static String shown(ExpandableListView list, int... rowTexts) {
        ExpandableListAdapter a = list.getExpandableListAdapter();
        StringBuilder out = new StringBuilder();
        for (int g = 0; g < a.getGroupCount(); g++) {
            // Each group view is built fresh with no convertView and as expanded. Its title is
            // read from rowTxt.
            out.append(text(a.getGroupView(g, true, null, list), R.id.rowTxt)).append('\n');
            for (int c = 0; c < a.getChildrenCount(g); c++) {
                View row = a.getChildView(g, c, false, null, list);
                out.append(' ');
                for (int id : rowTexts) {
                    // Hidden text views add nothing, and each visible one adds its text and a
                    // single space. The expected strings therefore list exactly what a row shows,
                    // followed by the icon name.
                    out.append(row.findViewById(id).getVisibility() == View.VISIBLE ? text(row, id) + " " : "");
                }
                out.append(icon(row)).append('\n');
            }
        }
        return out.toString();
    }

    /** A plain list as shown: per row its text and status icon. */
    private static String shown(ListView list, int textId) {
        ListAdapter a = list.getAdapter();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < a.getCount(); i++) {
            View row = a.getView(i, null, list);
            out.append(text(row, textId)).append(' ').append(icon(row)).append('\n');
        }
        return out.toString();
    }

    private static void tapChild(ExpandableListView list, int group, int child) {
        // performItemClick needs the flat position, which counts group headers as well as
        // children. The packed (group, child) position is therefore turned into the index in the
        // displayed list.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.performItemClick(list.getExpandableListAdapter().getChildView(group, child, false, null, list), flat, 0);
    }

    private static void tapRow(ListView list, int position) {
        // The row view is built fresh from the adapter, and the position is passed both as the
        // position and as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * Opens the training list of one question format within category 1, with fixed header titles.
     */
    private static Intent questionList(String formatId) {
        return new Intent(RuntimeEnvironment.getApplication(), QuestionSelectionListActivity.class)
                .putExtra("question_format_id", formatId).putExtra("header_parent_title", "P")
                .putExtra("header_child_title", "C").putExtra("category_id", 1L);
    }

    private static ListView loaded(QuestionSelectionListActivity screen) throws Exception {
        // The adapter field is set only when the background load has finished, so the list is read
        // only after that.
        AppMain.waitFor(() -> screen.listAdapter != null, 30000);
        return (ListView) screen.findViewById(R.id.wordListView);
    }

    @Test
    public void grammarCourseLeadsFromCategoryToPatternScreen() throws Exception {
        installed("gra_b2", "Beginner 2", "en");
        // Lesson 7's trainings 701 and 702 are both correct, and training 901 of lesson 9 is
        // incorrect. These states give the stars asserted below.
        learned(new int[] {7, 701, 1}, new int[] {7, 702, 1}, new int[] {9, 901, 2});
        GrammarMenuActivity menu = open(GrammarMenuActivity.class, new Intent());
        TextView partsOfSpeech = (TextView) menu.findViewById(R.id.textView1);
        assertEquals("Parts of speech", partsOfSpeech.getText().toString());
        partsOfSpeech.performClick();

        // The intent the menu started is used to build the next screen, as a real tap would.
        SelectQuestionActivity questions = open(SelectQuestionActivity.class, shadowOf(menu).getNextStartedActivity());
        assertEquals("Parts of speech", text(questions.getWindow().getDecorView(), R.id.headerTxtTitle));
        ExpandableListView formats = (ExpandableListView) questions.findViewById(R.id.listView1);
        // count of the format's trainings; star full when all are correct, half when some are answered
        assertEquals("動詞 / Verbs\n"
                + " 時制の形 / Tense forms (2) img_memolearn_full\n"
                + "形容詞 / Adjectives\n"
                + " い形容詞 / I-adjectives (1) img_memolearn_half\n"
                + " な形容詞 / Na-adjectives (1) img_memolearn_none\n", shown(formats, R.id.rowTxtId, R.id.rowTxt, R.id.rowTxtCount));
        // The first child of the first group is the tense-forms format.
        tapChild(formats, 0, 0);

        QuestionSelectionListActivity trainings = open(QuestionSelectionListActivity.class,
                shadowOf(questions).getNextStartedActivity());
        ListView rows = loaded(trainings);
        assertEquals("動詞 / Verbs 時制の形 / Tense forms", text(trainings.getWindow().getDecorView(), R.id.headerTxtTitle));
        assertEquals("「いきます」の形 img_common_correct\n「のみます」の形 img_common_correct\n", shown(rows, R.id.rowTxtId));
        // Taps the second row.
        tapRow(rows, 1);

        // The pattern screen is started for a result.
        ShadowActivity.IntentForResult toPattern = shadowOf(trainings).getNextStartedActivityForResult();
        assertEquals(PatternTenseActivity.class.getName(), toPattern.intent.getComponent().getClassName());
        // The pattern screen looks up its training through the static rows list at the static
        // position. Row index 1 must therefore map to training 702.
        assertEquals(702, TrainingList1Activity.rows.get(BasePatternActivity.position).getTrainingId());
    }

    @Test
    public void manualMarksCycleTheLearnedState() throws Exception {
        installed("gra_b2", "Beginner 2", "en");
        // Chapter ids are given as a comma-separated list.
        Preferences.putString("SELECT_CHAPTER_ID", "3,4");
        // Marking by hand only works while this answer history setting is "1"; see the check at
        // the end of the test.
        RuntimeEnvironment.getApplication().getSharedPreferences("grammer", 0).edit().putString("answer_histry", "1").commit();
        ListView rows = loaded(open(QuestionSelectionListActivity.class, questionList("7")));
        // The star view of the first row is built once and then tapped several times.
        ImageView mark = (ImageView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.rowImgStar);
        TrainingDatabase2 db = new TrainingDatabase2(RuntimeEnvironment.getApplication());

        // Each tap moves training 703 of lesson 7 one step along the cycle: first to 1, then to 2,
        // then back to 0.
        mark.performClick();
        assertEquals(1, db.findMemorization(7, 703).getStatus());
        mark.performClick();
        assertEquals(2, db.findMemorization(7, 703).getStatus());
        // The mark's parent is the row, so the icon helper finds this same star inside it.
        assertEquals("img_common_incorrect", icon((View) mark.getParent()));
        // the changed state waits to be sent at the next sign-in
        assertEquals(703, db.getTrainingList().get(0).getTraining_id());
        mark.performClick();
        assertEquals(0, db.findMemorization(7, 703).getStatus());

        // with the answer history setting off, a tap changes nothing
        RuntimeEnvironment.getApplication().getSharedPreferences("grammer", 0).edit().putString("answer_histry", "0").commit();
        mark.performClick();
        GrammarMemorization kept = db.findMemorization(7, 703);
        db.close();
        assertEquals(0, kept.getStatus());
    }

    @Test
    public void trainingsAreThoseOfTheChosenChapters() throws Exception {
        installed("gra_b2", "Beginner 2", "en");
        // format 1 (tense forms) has its trainings in chapter 3
        Preferences.putString("SELECT_CHAPTER_ID", "3");
        // With chapter 3 selected, format 1 lists its two trainings.
        assertEquals(2, loaded(open(QuestionSelectionListActivity.class, questionList("1"))).getAdapter().getCount());
        Preferences.putString("SELECT_CHAPTER_ID", "4");
        // With chapter 4 selected, the same format lists none.
        assertEquals(0, loaded(open(QuestionSelectionListActivity.class, questionList("1"))).getAdapter().getCount());
    }

    @Test
    public void returningToTheTrainingsKeepsTheListInStepWithItsRows() throws Exception {
        installed("gra_b2", "Beginner 2", "en");
        Preferences.putString("SELECT_CHAPTER_ID", "3");
        ActivityController<QuestionSelectionListActivity> screen =
                Robolectric.buildActivity(QuestionSelectionListActivity.class, questionList("1")).setup();
        // The list has loaded its two rows before the pause.
        ListView rows = loaded(screen.get());
        // back from a pattern screen, a quick tap on a row while the reload is still running
        List<Runnable> reload = new ArrayList<>();
        // AsyncTask work is now collected instead of run, so the reload that starts on resume
        // stays pending.
        ShadowPausedAsyncTask.overrideExecutor(reload::add);
        // Pausing and then resuming repeats what happens on the way back from a pattern screen,
        // and this starts the reload.
        screen.pause().resume();
        View row = rows.getChildAt(0);
        // Tap coordinates at the center of the first row, relative to the list.
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        // A synthetic down at 0 ms and up at 10 ms form a quick tap.
        rows.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        // While the reload is held, the list reports no rows, which keeps it in step with its data
        // that has not been reloaded yet.
        assertEquals(0, rows.getCount());
        // The normal executor is restored before the held task runs, so any further tasks run as
        // usual.
        ShadowPausedAsyncTask.reset();
        // Runs the held reload. After it, the list shows the two trainings of chapter 3 again.
        reload.get(0).run();
        AppMain.waitFor(() -> rows.getCount() == 2, 30000);
    }

    @Test
    public void lessonListLeadsToTrainingsAndPatternScreen() throws Exception {
        // The Japanese language is chosen here, so the lesson titles below are in Japanese.
        installed("gra_b1", "Beginner 1", "ja");
        // lesson 1: all 3 correct; lesson 2: 1 of 2 correct; lesson 3: its one training incorrect
        learned(new int[] {1, 101, 1}, new int[] {1, 102, 1}, new int[] {1, 103, 1},
                new int[] {2, 201, 1}, new int[] {2, 202, 2}, new int[] {3, 301, 2});
        GrammarSelectionActivity lessons = open(GrammarSelectionActivity.class, new Intent());
        ExpandableListView list = (ExpandableListView) lessons.findViewById(R.id.listView1);
        assertEquals("第1章　どこへ・なにを・どこで\n"
                + " L1 けさ どこへ いきましたか img_memolearn_full\n"
                + " L2 きのう なにを たべましたか img_memolearn_half\n"
                + " L3 まいにち どこで べんきょうしますか img_memolearn_half\n"
                + "第2章　だれと・なんで・いつ\n"
                + " L4 だれと たべますか img_memolearn_none\n"
                + " L5 なんで たべますか img_memolearn_none\n"
                + " L6 なんじに おきますか img_memolearn_none\n", shown(list, R.id.rowTxtId, R.id.rowTxt));
        // The second lesson of the first chapter is L2.
        tapChild(list, 0, 1);

        Intent toTrainings = shadowOf(lessons).getNextStartedActivity();
        assertEquals(TrainingList1Activity.class.getName(), toTrainings.getComponent().getClassName());
        // the lesson screen's practice button opens the same list
        LessonSelectionActivity lesson = open(LessonSelectionActivity.class, new Intent());
        lesson.findViewById(R.id.frameLayoutTraning).performClick();
        assertEquals(TrainingList1Activity.class.getName(),
                shadowOf(lesson).getNextStartedActivity().getComponent().getClassName());

        // The training list is built from the intent that the lesson tap started.
        TrainingList1Activity trainings = open(TrainingList1Activity.class, toTrainings);
        assertEquals("L2 きのう なにを たべましたか", text(trainings.getWindow().getDecorView(), R.id.headerTxtTitle));
        ListView rows = (ListView) trainings.findViewById(R.id.listView1);
        // The icons follow the records above: 201 is correct and 202 is incorrect.
        assertEquals("L2-1 「と」と「を」 img_common_correct\nL2-2 「たべます」の形 img_common_incorrect\n",
                shown(rows, R.id.questionText));
        tapRow(rows, 0);
        ShadowActivity.IntentForResult toPattern = shadowOf(trainings).getNextStartedActivityForResult();
        assertEquals(PatternNormalActivity.class.getName(), toPattern.intent.getComponent().getClassName());
        // Row 0 maps to training 201. It opens the normal pattern screen, whereas the tense-forms
        // training opened the tense pattern screen.
        assertEquals(201, TrainingList1Activity.rows.get(BasePatternActivity.position).getTrainingId());
    }

    @Test
    public void englishNamesWhenEnglishIsChosen() throws Exception {
        // The same class as in the lesson list test, but with English chosen, so the group, lesson
        // and training titles below are in English.
        installed("gra_b1", "Beginner 1", "en");
        GrammarSelectionActivity lessons = open(GrammarSelectionActivity.class, new Intent());
        ExpandableListView list = (ExpandableListView) lessons.findViewById(R.id.listView1);
        assertEquals("Chapter 1: Where to, what, where", text(list.getExpandableListAdapter().getGroupView(0, true, null, list), R.id.rowTxt));
        assertEquals("Where did you go this morning?", text(list.getExpandableListAdapter().getChildView(0, 0, false, null, list), R.id.rowTxt));
        tapChild(list, 0, 0);
        ListView rows = (ListView) open(TrainingList1Activity.class, shadowOf(lessons).getNextStartedActivity()).findViewById(R.id.listView1);
        assertEquals("L1-1 Where does へ go?", text(rows.getAdapter().getView(0, null, rows), R.id.questionText));
    }
}
