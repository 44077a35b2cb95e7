/*
 * Robolectric tests that drive the pattern practice screens the way a learner would. Each test
 * starts the app with AppMain.start("biz") and opens a screen through a tapped training-list row
 * or a pager intent. It then places choices by tap or by synthetic drag, presses the footer
 * buttons and checks the result panels, the sounds played through the screen's soundPool, the
 * dialogs, and the rows written to the app's SQLite file. The tests share static state:
 * BaseActivity.NO_SELECTION is set before any training list is built, BasePatternActivity.position
 * moves with next and prev, DragChoiceView.dragging is cleared before a drag, and the
 * ShadowMediaPlayer listeners are set afresh in setUp.
 */
package com.garrebex.vlj.training;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrebex.AppMain;
import com.garrebex.vlj_g_b1.PatternTrainingActivity;
import com.garrebex.vlj_g_b1.SettingActivity;
import com.garrebex.vlj_g_b1.TrainingList1Activity;
import com.garrebex.vlj_g_b1.view.PinchInOutView;
import com.garrebex.vlj_g_b1.common.BaseActivity;

import jp.co.nttls.vlj.g.b2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The practice screens, started from a training list (the pager with the extras it reads), on the
 * shipped trainings: placing / dragging the choices, judging, the result, the sound, the answer dialog and the record.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp", shadows = PatternScreensTest.SizedWebView.class)
public class PatternScreensTest {

    /** A WebView takes the size its layout gives it, as on a device (Robolectric's WebView measures and lays out 0x0). */
    @Implements(WebView.class)
    public static class SizedWebView extends ShadowWebView {
        /**
         * The WebView this shadow stands for, so the overrides can run View's own code on it.
         */
        @RealObject WebView self;

        /**
         * View.getDefaultSize(0, spec) returns the spec's size for EXACTLY and AT_MOST and 0 for
         * UNSPECIFIED. An EXACTLY 200 px width therefore measures 200 here instead of 0.
         * setMeasuredDimension is reached by reflection because the shadow is not a View subclass.
         */
        @Implementation
        protected void onMeasure(int w, int h) {
            ReflectionHelpers.callInstanceMethod(View.class, self, "setMeasuredDimension",
                    ClassParameter.from(int.class, View.getDefaultSize(0, w)), ClassParameter.from(int.class, View.getDefaultSize(0, h)));
        }

        /**
         * Runs View's own setFrame on the real object, so the frame the layout assigns is kept.
         * The result is View's changed flag.
         */
        @Implementation
        protected boolean setFrame(int l, int t, int r, int b) {
            return Shadow.<Boolean, View>directlyOn(self, View.class, "setFrame", ClassParameter.from(int.class, l),
                    ClassParameter.from(int.class, t), ClassParameter.from(int.class, r), ClassParameter.from(int.class, b));
        }
    }

    @Before
    public void setUp() {
        // Every media source reports a 200 ms duration and no preparation delay. That is why the
        // voice tests idle for 300 ms to play a voice to its end.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200, 0));
        // EMULATE makes a call made in the wrong player state act as on a real player instead of
        // being ignored. players() replaces this listener but keeps the same setting.
        ShadowMediaPlayer.setCreateListener((p, s) -> s.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
    }

    /** The user tables' rows, "lesson,training,status;" each. */
    static String records(Activity a, String table) {
        // Opens the app's database file by path on a separate read-only connection, so the test
        // reads what the screen has already written.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(a.getDatabasePath("grammar_memorization.sqlite").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        StringBuilder sb = new StringBuilder();
        // Ordering by training_id keeps the string stable however the rows were inserted. For
        // example, a right 102 and a wrong 401 give "1,102,1;1,401,2;", and an empty table gives
        // "".
        try (Cursor c = db.rawQuery("SELECT lesson_id, training_id, is_learned FROM " + table + " ORDER BY training_id", null)) {
            while (c.moveToNext()) {
                sb.append(c.getInt(0)).append(',').append(c.getInt(1)).append(',').append(c.getInt(2)).append(';');
            }
        }
        // Closed here so the test's connection is not left open beside the app's.
        db.close();
        return sb.toString();
    }

    /** Opens the lesson's training list and taps a row; returns the practice screen it starts. */
    static <T extends Activity> T openFromList(String lessonId, int row, Class<T> screen) {
        // setup() takes the screen through create, start, resume and visible, so its views are
        // laid out before the test touches them.
        return startFromList(lessonId, row, screen).setup().get();
    }

    /** The practice screen that a row of the lesson's training list starts, before it is set up. */
    static <T extends Activity> ActivityController<T> startFromList(String lessonId, int row, Class<T> screen) {
        BaseActivity.NO_SELECTION = lessonId; // what the lesson list sets before it starts the training list
        // The list reads the lesson set just above, so the order of these two steps matters.
        TrainingList1Activity list = Robolectric.buildActivity(TrainingList1Activity.class).setup().get();
        // Rows are 0-based: in lesson 1, row 1 starts training 102 and row 2 starts 103, as the
        // tests below use them.
        shadowOf((ListView) list.findViewById(R.id.listView1)).performItemClick(row);
        // Takes the intent the list started, with the extras the practice screen reads.
        Intent started = shadowOf(list).getNextStartedActivity();
        // Fails at once if the row opens a different kind of screen than the caller expects.
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // Returned unbuilt so a caller can still prepare files and listeners before calling
        // setup().
        return Robolectric.buildActivity(screen, started);
    }

    /**
     * Runs every task posted to the main looper that is due now. Delayed tasks wait for idleFor.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger drag of a choice onto a slot: down, the moves that start the drag, up over the slot. */
    static void drag(View choice, View slot) throws Exception {
        // hover sends the down and the moves. The up is released over the same slot centre, so the
        // drop lands where the hover was shown.
        Rect to = hover(choice, slot);
        long t = SystemClock.uptimeMillis();
        // Event time t+5 follows the moves at t+1 to t+4, so the gesture's times keep rising.
        choice.dispatchTouchEvent(MotionEvent.obtain(t, t + 5, MotionEvent.ACTION_UP, to.centerX(), to.centerY(), 0));
        idle();
    }

    /** The finger picks the choice up and holds it over the slot (down and the moves that start the drag); returns the slot's rect. */
    static Rect hover(View choice, View slot) {
        // The down lands 5 px in from the choice's top-left in window coordinates, and each move
        // goes to the centre of the slot's visible rect.
        int[] from = new int[2];
        choice.getLocationInWindow(from);
        Rect to = new Rect();
        slot.getGlobalVisibleRect(to);
        long t = SystemClock.uptimeMillis();
        choice.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from[0] + 5, from[1] + 5, 0));
        // Idling after the down and after each move lets work the drag posts run before the next
        // event arrives.
        idle();
        for (int i = 1; i <= 4; i++) {
            choice.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, to.centerX(), to.centerY(), 0));
            idle();
        }
        return to;
    }

    /** The choice view of that choice / jubako id in the tree (a picked-up choice moves to the screen's content). */
    static View choiceWithId(View root, int id) {
        // Searches depth first and returns the first match in child order, or null if no view in
        // the tree carries the id. Searching from the decor view finds a choice that has been
        // lifted out of its own layout.
        if (root instanceof ChoiceTextView && ((ChoiceTextView) root).getChoiceId() == id
                || root instanceof DragChoiceView && ((DragChoiceView) root).getChoiceId() == id) {
            return root;
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                View found = choiceWithId(((android.view.ViewGroup) root).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static String dialogText() {
        // Reads the text of the most recently shown dialog, so it must be called right after the
        // action that opens one.
        return AppMain.screenText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    @Test
    public void normalPatternJudgesPlaysRecordsAndMoves() throws Exception {
        // The biz content supplies the lessons and trainings the comments below refer to.
        AppMain.start("biz");
        // lesson 1: 101 (single slot), 102 (two slots: で in 1, へ in 2), 103 (jubako)
        PatternNormalActivity a = openFromList("1", 1, PatternNormalActivity.class);
        String shown = AppMain.screenText(a.getWindow().getDecorView());
        // "2/3" is the page counter: the second of lesson 1's three trainings.
        assertTrue(shown, shown.contains("あした バス【１】がっこう【２】いきます。") && shown.contains("2/3"));
        // The choice layout's tag holds its choice id.
        assertEquals(1023, a.findViewById(R.id.layout_choice_3).getTag());

        a.findViewById(R.id.layout_choice_3).performClick(); // で → slot 1 (chosen first)
        a.findViewById(R.id.layout_choice_1).performClick(); // へ → slot 2
        // Idle lets the placement finish, so the choice's position can be compared with the slot
        // it went to.
        idle();
        assertEquals(a.findViewById(R.id.layout_answer_2).getLeft(), a.findViewById(R.id.layout_choice_1).getLeft());
        a.findViewById(R.id.button_footer_judge).performClick();

        // A right answer shows the OK panel and keeps the NG panel hidden.
        assertEquals(View.VISIBLE, a.findViewById(R.id.resultFrameLayout).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.resultNGFrameLayout).getVisibility());
        // The shadow SoundPool gets the load notice for se_ok by hand before the test asks whether
        // it was played.
        shadowOf(a.soundPool).notifyResourceLoaded(R.raw.se_ok, true);
        assertTrue(shadowOf(a.soundPool).wasResourcePlayed(R.raw.se_ok));
        // Status 1 is recorded for a right answer; the wrong-answer tests below record 2.
        assertEquals("1,102,1;", records(a, "grammar_memorization"));

        a.findViewById(R.id.btn_answer_dialog_ask).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof TrainingAnswerDialog);
        assertTrue(dialogText().contains("「バスで」は手段"));

        // Next starts the following row's screen. Here that is 103, a jubako screen, and the
        // static position moves from 1 to 2.
        a.findViewById(R.id.button_footer_next).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(PatternJubakoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, BasePatternActivity.position);
        Activity jubako = Robolectric.buildActivity(PatternJubakoActivity.class, next).setup().get();
        // Prev on the new screen goes back to the normal screen and sets position back to 1, the
        // row it was opened from.
        jubako.findViewById(R.id.button_footer_prev).performClick();
        assertEquals(PatternNormalActivity.class.getName(), shadowOf(jubako).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, BasePatternActivity.position);
    }

    @Test
    public void tensePatternDragJudgeRecord() throws Exception {
        AppMain.start("biz");
        // 202: たべます pre-placed as answer 1; answers 2 たべません, 3 たべました, 4 たべませんでした on the chart's
        // slots 4, 1, 3 (getAnswerViews order 2, 4, 1, 3, ...); たべまして belongs nowhere
        PatternTenseActivity a = openFromList("2", 1, PatternTenseActivity.class);
        assertEquals(2021, a.findViewById(R.id.layout_training_tense_answer_2).getTag(R.id.tag_training_common_answer_choice_id));
        // Each choice is looked up again from the decor view, because an earlier drag can move
        // choices in the tree.
        drag(choiceWithId(a.getWindow().getDecorView(), 2022), a.findViewById(R.id.layout_training_tense_answer_1));
        drag(choiceWithId(a.getWindow().getDecorView(), 2024), a.findViewById(R.id.layout_training_tense_answer_4));
        drag(choiceWithId(a.getWindow().getDecorView(), 2025), a.findViewById(R.id.layout_training_tense_answer_3));
        // A dropped form is recorded in the slot's answer-choice tag.
        assertEquals(2022, a.findViewById(R.id.layout_training_tense_answer_1).getTag(R.id.tag_training_common_answer_choice_id));

        a.findViewById(R.id.button_footer_judge).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.resultFrameLayout).getVisibility());
        // Lesson 2, training 202, status 1: all three dropped forms were judged right.
        assertEquals("2,202,1;", records(a, "grammar_memorization"));
    }

    @Test
    public void jubakoPatternPlaceCardsJudgeRecord() throws Exception {
        AppMain.start("biz");
        // 103: けさ (1,1), コンビニ (2,1), へ (2,2); いきました is the example in (4,1); を, で are distractors
        PatternJubakoActivity a = openFromList("1", 2, PatternJubakoActivity.class);
        View root = a.getWindow().getDecorView();
        // Three drags fill the three cells the comment above lists, leaving the distractors
        // unplaced.
        drag(choiceWithId(root, 1031), a.findViewById(R.id.layout_training_jubako_answer_1_1));
        drag(choiceWithId(root, 1032), a.findViewById(R.id.layout_training_jubako_answer_2_1));
        drag(choiceWithId(root, 1033), a.findViewById(R.id.layout_training_jubako_answer_2_2));
        a.findViewById(R.id.button_footer_judge).performClick();

        assertEquals(View.VISIBLE, a.findViewById(R.id.resultFrameLayout).getVisibility());
        // Only the one judged training gets a row.
        assertEquals("1,103,1;", records(a, "grammar_memorization"));
        // the placeholder under a choice holds the same HTML page as the choice
        assertEquals("text/html", ((ShadowWebView) Shadow.extract(a.findViewById(R.id.text_choice_placeholder_1))).getLastLoadDataWithBaseURL().mimeType);
        // the answer dialog shows the explanation image (files/images/e103.png) in a zoomable view
        a.findViewById(R.id.btn_answer_dialog_ask).performClick();
        // The dialog's image view is a PinchInOutView, the zoomable view the comment above names.
        PinchInOutView image = ShadowDialog.getLatestDialog().findViewById(R.id.answerImageView);
        assertEquals(View.VISIBLE, image.getVisibility());
        // 320 is the intrinsic width of the loaded explanation image, so the check proves a real
        // image was decoded.
        assertEquals(320, image.getDrawable().getIntrinsicWidth());
        ShadowDialog.getLatestDialog().findViewById(R.id.answerCloseTextView).performClick();
        // The close text dismisses the dialog.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());

        a.findViewById(R.id.button_footer_undo).performClick(); // the dragged cards leave their cells, the example stays
        assertNull(a.findViewById(R.id.layout_training_jubako_answer_2_2).getTag(R.id.tag_training_jubako_answer_jubako_id));
        assertEquals(1034, a.findViewById(R.id.layout_training_jubako_answer_4_1).getTag(R.id.tag_training_jubako_answer_jubako_id));
    }

    @Test
    public void utiYosoPatternWrongAnswer() throws Exception {
        AppMain.start("biz");
        // lesson 10: 1001 (type 4) わたしの【１】はは ／ やまださんの【２】おかあさん
        PatternUtiYosoActivity a = openFromList("10", 0, PatternUtiYosoActivity.class);
        assertTrue(AppMain.screenText(a.getWindow().getDecorView()).contains("母：わたしの【１】"));
        // Each tap puts its choice in the next empty slot, so the tap order decides the slots.
        a.findViewById(R.id.layout_choice_1).performClick(); // おかあさん → slot 1 (wrong)
        a.findViewById(R.id.layout_choice_3).performClick(); // はは → slot 2 (wrong)
        idle();
        a.findViewById(R.id.button_footer_judge).performClick();

        assertEquals(View.VISIBLE, a.findViewById(R.id.resultNGFrameLayout).getVisibility());
        shadowOf(a.soundPool).notifyResourceLoaded(R.raw.se_buuu, true);
        assertTrue(shadowOf(a.soundPool).wasResourcePlayed(R.raw.se_buuu));
        // Status 2 is recorded for a wrong answer.
        assertEquals("10,1001,2;", records(a, "grammar_memorization"));
        // The incorrect-display button opens a dialog whose text is checked.
        a.findViewById(R.id.btn_answer_dialog_incorrect_hyouji).performClick();
        assertTrue(dialogText().contains("おかあさん"));
    }

    static View page(PatternTrainingActivity a) {
        ViewPager pager = a.findViewById(R.id.trainingViewPager);
        // Asks the adapter for the fragment of the current item. Its view is the page on screen,
        // and the page's own result panels and choices live inside it.
        return ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
    }

    /** The pager, with the extras it reads, started in lesson 1's training list, whose rows it counts. */
    static PatternTrainingActivity pager(Activity from, int type, String... ids) {
        // The pager is started in lesson 1's list, so its page counter comes from that list rather
        // than from the ids passed.
        BaseActivity.NO_SELECTION = "1";
        Robolectric.buildActivity(TrainingList1Activity.class).setup();
        // The pager reads "ids" (the training ids of its pages), "type" and "lessonId". The tests
        // use type 1 for normal pages, 2 for tense pages and 3 for jubako pages.
        Intent i = new Intent(from, PatternTrainingActivity.class).putExtra("ids", new ArrayList<>(Arrays.asList(ids)))
                .putExtra("type", type).putExtra("lessonId", 1);
        return Robolectric.buildActivity(PatternTrainingActivity.class, i).setup().get();
    }

    @Test
    public void pagerJudgesAndResetsEachPage() throws Exception {
        Activity top = AppMain.start("biz");
        PatternTrainingActivity normal = pager(top, 1, "102", "401");
        View p0 = page(normal);
        // "1/3" follows lesson 1's three rows, not the two ids passed.
        assertEquals("1/3", ((TextView) p0.findViewById(R.id.text_paging)).getText().toString());
        p0.findViewById(R.id.layout_choice_3).performClick(); // で → slot 1
        p0.findViewById(R.id.layout_choice_1).performClick(); // へ → slot 2
        normal.findViewById(R.id.button_footer_judge).performClick();
        assertEquals(View.VISIBLE, p0.findViewById(R.id.resultFrameLayout).getVisibility());
        // Undo hides the result panel again and returns the placed choices to the choice area.
        normal.findViewById(R.id.button_footer_undo).performClick();
        assertEquals(View.INVISIBLE, p0.findViewById(R.id.resultFrameLayout).getVisibility());
        assertEquals(View.VISIBLE, p0.findViewById(R.id.layout_choice_3).getVisibility());

        normal.findViewById(R.id.button_footer_next).performClick();
        // Idle lets the pager finish moving to the next page before that page is fetched.
        idle();
        View p1 = page(normal);
        assertEquals("2/3", ((TextView) p1.findViewById(R.id.text_paging)).getText().toString());
        p1.findViewById(R.id.layout_choice_2).performClick(); // を → slot 1 (wrong)
        // A judge with an empty slot counts as wrong.
        normal.findViewById(R.id.button_footer_judge).performClick(); // slot 2 still empty
        assertEquals(View.VISIBLE, p1.findViewById(R.id.resultNGFrameLayout).getVisibility());
        p1.findViewById(R.id.btn_answer_dialog_incorrect_hyouji).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof TrainingAnswerDialog);
        // Both pages are recorded: 102 right (1) and 401 wrong (2), in training_id order.
        assertEquals("1,102,1;1,401,2;", records(top, "grammar_memorization"));

        // jubako pages (JubakoPatternFragment)
        PatternTrainingActivity jubako = pager(top, 3, "103", "801");
        View j0 = page(jubako);
        // The choice is looked up in the whole window, because a page's choice may sit outside the
        // page's view.
        drag(choiceWithId(jubako.getWindow().getDecorView(), 1031), j0.findViewById(R.id.layout_training_jubako_answer_1_1));
        drag(choiceWithId(jubako.getWindow().getDecorView(), 1032), j0.findViewById(R.id.layout_training_jubako_answer_2_1));
        drag(choiceWithId(jubako.getWindow().getDecorView(), 1033), j0.findViewById(R.id.layout_training_jubako_answer_2_2));
        jubako.findViewById(R.id.button_footer_judge).performClick();
        assertEquals(View.VISIBLE, j0.findViewById(R.id.resultFrameLayout).getVisibility());
        jubako.findViewById(R.id.button_footer_undo).performClick();
        // After undo, the cell no longer holds the jubako id of the card dropped on it.
        assertNull(j0.findViewById(R.id.layout_training_jubako_answer_1_1).getTag(R.id.tag_training_jubako_answer_jubako_id));
        jubako.findViewById(R.id.button_footer_next).performClick();
        idle();
        View j1 = page(jubako);
        // Judging with no card placed shows the NG panel.
        jubako.findViewById(R.id.button_footer_judge).performClick(); // nothing placed
        assertEquals(View.VISIBLE, j1.findViewById(R.id.resultNGFrameLayout).getVisibility());
        // Every pager in this test writes to the same database, so the rows accumulate: 103 right
        // and 801 wrong join the two earlier rows.
        assertEquals("1,102,1;1,103,1;1,401,2;1,801,2;", records(top, "grammar_memorization"));

        // a tense page (TenseTrainingFragment): a dragged form, judged incomplete, is taken back by undo
        PatternTrainingActivity tense = pager(top, 2, "202");
        View t0 = page(tense);
        // The form is dragged onto the tense page's first answer slot.
        drag(choiceWithId(tense.getWindow().getDecorView(), 2022), t0.findViewById(R.id.layout_training_tense_answer_1));
        assertEquals(2022, t0.findViewById(R.id.layout_training_tense_answer_1).getTag(R.id.tag_training_common_answer_choice_id));
        tense.findViewById(R.id.button_footer_judge).performClick();
        assertEquals(View.VISIBLE, t0.findViewById(R.id.resultNGFrameLayout).getVisibility());
        tense.findViewById(R.id.button_footer_undo).performClick();
        // Undo clears the slot's tag and hides the NG panel again.
        assertNull(t0.findViewById(R.id.layout_training_tense_answer_1).getTag(R.id.tag_training_common_answer_choice_id));
        assertEquals(View.INVISIBLE, t0.findViewById(R.id.resultNGFrameLayout).getVisibility());
    }

    @Test
    public void manualHistoryModeRecordsNothing() throws Exception {
        Activity top = AppMain.start("biz");
        BaseActivity.NO_SELECTION = "1";
        TrainingList1Activity list = Robolectric.buildActivity(TrainingList1Activity.class).setup().get();
        // The header button on the training list opens the settings screen.
        list.findViewById(R.id.headerImgNext).performClick();
        Intent settingsIntent = shadowOf(list).getNextStartedActivity();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, settingsIntent).setup().get();
        View mode = settings.findViewById(R.id.answerHistryControlBtn);
        mode.performClick(); // auto → semi
        mode.performClick(); // semi → manual
        // Two taps from the default go auto, then semi, then manual, stored as "2" under
        // answer_histry.
        assertEquals("2", settings.getPref("answer_histry"));

        // 101: single slot; the word belongs in slot 1, which the learner taps
        PatternNormalActivity a = openFromList("1", 0, PatternNormalActivity.class);
        long t = SystemClock.uptimeMillis();
        // A finger lifted on the slot places the single word there, as the learner's tap would.
        a.findViewById(R.id.img_answer_1).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        a.findViewById(R.id.button_footer_judge).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.resultFrameLayout).getVisibility());
        // In manual mode a judged answer leaves both the record table and the upload table empty.
        assertEquals("", records(a, "grammar_memorization"));
        assertEquals("", records(a, "user_data_upload_grammar_memorization"));

        // The settings screen is still alive, so a third tap cycles the mode from manual back to
        // auto.
        mode.performClick(); // manual → auto: the next answer is recorded again
        a.findViewById(R.id.button_footer_undo).performClick();
        a.findViewById(R.id.img_answer_1).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        a.findViewById(R.id.button_footer_judge).performClick();
        // Only the answer judged after the switch back to auto is recorded.
        assertEquals("1,101,1;", records(a, "grammar_memorization"));
    }

    @Test
    public void pagerHoverMarksTheCellOfItsOwnPage() throws Exception {
        Activity top = AppMain.start("biz");
        // the pager keeps the next page alive beside the shown one; a choice held over a cell lights up that cell
        PatternTrainingActivity jubako = pager(top, 3, "103", "801");
        View j0 = page(jubako);
        // The hover sends no release, so the choice is still held when the cell images are
        // checked.
        hover(choiceWithId(jubako.getWindow().getDecorView(), 1031), j0.findViewById(R.id.layout_training_jubako_answer_1_1));
        // While the card is held over it, the cell shows its "o" image and hides its plain one.
        assertEquals(View.VISIBLE, j0.findViewById(R.id.image_training_jubako_answer_1_1o).getVisibility());
        assertEquals(View.INVISIBLE, j0.findViewById(R.id.image_training_jubako_answer_1_1).getVisibility());

        PatternTrainingActivity tense = pager(top, 2, "202", "602");
        View t0 = page(tense);
        // The same check runs on a tense page, with 602 as the second page alive beside it.
        hover(choiceWithId(tense.getWindow().getDecorView(), 2022), t0.findViewById(R.id.layout_training_tense_answer_1));
        assertEquals(View.VISIBLE, t0.findViewById(R.id.image_training_tense_answer_1o).getVisibility());
    }

    @Test
    public void droppedCardSettlesOnItsCell() throws Exception {
        Activity top = AppMain.start("biz");
        // The flag is static, so a drag left unfinished by an earlier test could change how this
        // one starts.
        DragChoiceView.dragging = false; // no drag is under way when the page opens
        PatternTrainingActivity jubako = pager(top, 3, "103");
        View cell = page(jubako).findViewById(R.id.layout_training_jubako_answer_1_1);
        drag(choiceWithId(jubako.getWindow().getDecorView(), 1031), cell);
        // 600 ms lets the delayed work after the drop, such as the settling animation, run to its
        // end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        View card = choiceWithId(jubako.getWindow().getDecorView(), 1031);
        int[] on = new int[2];
        int[] to = new int[2];
        card.getLocationInWindow(on);
        cell.getLocationInWindow(to);
        // A tolerance of 1 px covers the rounding of the integer halves. For example, a 101 px
        // cell and a 100 px card have centres half a pixel apart.
        assertEquals("centred across", to[0] + cell.getWidth() / 2, on[0] + card.getWidth() / 2, 1);
        assertEquals("centred down", to[1] + cell.getHeight() / 2, on[1] + card.getHeight() / 2, 1);
        List<Animation> moves = ((ShadowView) Shadow.extract(card)).getAnimations();
        // The last animation started on the card is an AnimationSet, the single move to its cell.
        assertTrue("moved once", moves.get(moves.size() - 1) instanceof AnimationSet);
    }

    /** Collects the media players the app creates. */
    private static List<MediaPlayer> players() {
        List<MediaPlayer> players = new ArrayList<>();
        // Replaces setUp's listener but keeps EMULATE. Each player the app creates from then on is
        // added to the list, which the caller keeps reading as it grows.
        ShadowMediaPlayer.setCreateListener((p, s) -> {
            s.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            players.add(p);
        });
        return players;
    }

    /** A voice file as a content update leaves it. */
    private static void voice(Activity a, String name) throws Exception {
        // A one-byte file is enough for the screen to find the voice; its 200 ms duration comes
        // from the media info provider set in setUp.
        File file = new File(a.getFilesDir(), "sounds/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {0});
    }

    @Test
    public void replayReleasesTheEarlierVoice() throws Exception {
        AppMain.start("biz");
        List<MediaPlayer> players = players();
        // Each row gives the lesson, the list row, the screen class and the voice file that screen
        // plays. The jubako screen and the tense screen are checked the same way.
        for (Object[] screen : new Object[][] {{"1", 2, PatternJubakoActivity.class, "t103_a.mp3"}, {"2", 1, PatternTenseActivity.class, "t202_a.mp3"}}) {
            @SuppressWarnings("unchecked")
            ActivityController<? extends Activity> c = startFromList((String) screen[0], (Integer) screen[1], (Class<? extends Activity>) screen[2]).setup();
            voice(c.get(), (String) screen[3]);
            c.get().findViewById(R.id.playImageView).performClick();
            // The index of the player the play button just created.
            int first = players.size() - 1;
            // 300 ms is longer than the 200 ms duration every source reports, so this first voice
            // has finished.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // played to its end
            c.get().findViewById(R.id.replayImageView).performClick();
            // Replay has released the earlier player, which leaves it in END.
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(first)).getState());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            // Destroying the screen releases the replay's player as well.
            c.destroy();
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(players.size() - 1)).getState());
        }
    }

    @Test
    public void normalPatternReleasesThePreparedVoice() throws Exception {
        AppMain.start("biz");
        List<MediaPlayer> players = players();
        PatternNormalActivity a = openFromList("1", 0, PatternNormalActivity.class);
        voice(a, "t101_q.mp3");
        a.findViewById(R.id.playImageView).performClick();
        // With no preparation delay, idling once completes the prepare, so the voice is playing
        // when the judge is pressed.
        idle(); // the voice is prepared
        MediaPlayer player = players.get(players.size() - 1);
        a.findViewById(R.id.img_answer_1).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        a.findViewById(R.id.button_footer_judge).performClick(); // judging while the voice plays
        // Judging releases the playing voice.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

        a.findViewById(R.id.replayImageView).performClick();
        idle();
        // Replay creates a new player, so the last one in the list is taken again.
        player = players.get(players.size() - 1);
        a.findViewById(R.id.btn_answer_dialog_ask).performClick(); // the answer dialog while the voice plays
        // Opening the answer dialog releases this new player too.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void normalPatternShowsItsMovie() throws Exception {
        Activity top = AppMain.start("biz");
        // content whose question 101 comes with a movie instead of a sound
        SQLiteDatabase db = SQLiteDatabase.openDatabase(top.getDatabasePath("grammar_memorization.sqlite").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // The row is changed before the screen opens, so the screen reads the movie instead of the
        // sound.
        db.execSQL("UPDATE training_normal SET sound_file = NULL, movie_file = ? WHERE training_id = ?", new Object[] {"m101.mp4", 101});
        db.close();
        File movie = new File(top.getFilesDir(), "movies/m101.mp4");
        movie.getParentFile().mkdirs();
        // A one-byte movie file under files/movies, where the screen looks for it.
        Files.write(movie.toPath(), new byte[] {0});

        PatternNormalActivity a = openFromList("1", 0, PatternNormalActivity.class);
        assertEquals(View.VISIBLE, a.findViewById(R.id.movieLayer).getVisibility());
        // the screen goes to the background and comes back (its surface is destroyed and made again); then the movie is played
        SurfaceView surface = a.findViewById(R.id.surfaceView);
        // Every registered surface callback sees a create, a destroy and a second create before
        // play is pressed, so the movie must start on the remade surface.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
            callback.surfaceDestroyed(surface.getHolder());
            callback.surfaceCreated(surface.getHolder());
        }
        a.findViewById(R.id.playVideoImage).performClick();
        // Pressing play hides the play image with GONE.
        assertEquals(View.GONE, a.findViewById(R.id.playVideoImage).getVisibility());
    }
}
