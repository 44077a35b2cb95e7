/*
 * Checks how the normal, tense and jubako judging classes decide right, wrong and incomplete
 * answers on the trainings that GrammarDatabaseHelper.migrateDatabase installs. It also checks how
 * answering on the normal screen writes grammar_memorization and the upload history. Each test
 * gets a new Robolectric activity as its Context and a TrainingDatabase on it, which is closed
 * afterwards. Answers are given as maps from slot key to choice id, built by answers().
 */
package com.garrebex.vlj.training;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.garrebex.vlj_g_b1.database.GrammarDatabaseHelper;
import com.garrebex.vlj_g_b1.training.database.TrainingDatabase;
import com.garrebex.vlj_g_b1.training.database.TrainingDatabase2;
import com.garrebex.vlj_g_b1.training.database.TrainingJubako;

import jp.co.nttls.vlj.g.b2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The judging rules of the three checkers on the shipped trainings, and how an answer is recorded. */
@RunWith(RobolectricTestRunner.class)
public class AnswerRulesTest {

    private Activity host;
    private TrainingDatabase db;

    @Before
    public void setUp() throws Exception {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // Runs before the TrainingDatabase is opened, so the queried tables exist when the tests
        // read them.
        GrammarDatabaseHelper.migrateDatabase(host, true); // the databases as the app's start installs them
        db = new TrainingDatabase(host);
    }

    @After
    public void tearDown() {
        db.close();
    }

    /**
     * Takes alternating key and value arguments. For example, answers(1, 1023, 2, 1021) gives
     * {1=1023, 2=1021}. An odd argument count throws ArrayIndexOutOfBoundsException, and a
     * non-Integer value throws ClassCastException. K is inferred from the target type, such as
     * List<Integer> for the jubako positions.
     */
    private static <K> Map<K, Integer> answers(Object... keyValues) {
        Map<K, Integer> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            @SuppressWarnings("unchecked") K key = (K) keyValues[i];
            map.put(key, (Integer) keyValues[i + 1]);
        }
        return map;
    }

    @Test
    public void normalQuizOneAndTwoSlots() {
        // 101: one right word → the learner picks slot 1 or 2, so both slots count
        TrainingQuiz single = new TrainingQuiz(db.findTraining(101));
        assertEquals(2, single.getAnswerCount());
        assertEquals(1, single.getCorrectChoices()[0].getAnswerNo());

        // 102: で (1023) in slot 1, へ (1021) in slot 2
        TrainingQuiz two = new TrainingQuiz(db.findTraining(102));
        assertEquals(2, two.getAnswerCount());
        assertTrue(two.isCorrect(answers(1, 1023, 2, 1021)));
        // Holds the right words in the wrong slots, so it shows that each choice is judged against
        // its own slot.
        assertFalse("swapped", two.isCorrect(answers(1, 1021, 2, 1023)));
        assertFalse("incomplete", two.isCorrect(answers(1, 1023)));
    }

    @Test
    public void tenseCheckerRightWrongIncomplete() {
        // 202: answers 1..4 (1 is the pre-placed example たべます)
        TenseAnswerChecker verb = new TenseAnswerChecker(db.findTenseTraining(202));
        // The pre-placed example is still counted among the four slots.
        assertEquals(4, verb.countAnswerSlots());
        assertTrue(verb.checkAnswers(answers(1, 2021, 2, 2024, 3, 2022, 4, 2025)));
        assertFalse("swapped", verb.checkAnswers(answers(1, 2021, 2, 2022, 3, 2024, 4, 2025)));
        assertFalse("incomplete", verb.checkAnswers(answers(1, 2021, 2, 2024, 3, 2022)));

        // 901 (adjective): no volitional form, so slot 5 takes nothing and six slots are answered
        TenseAnswerChecker adjective = new TenseAnswerChecker(db.findTenseTraining(901));
        assertEquals(6, adjective.countAnswerSlots());
        // Key 5 is left out; with the six other slots filled correctly, the answer is accepted.
        assertTrue(adjective.checkAnswers(answers(1, 9011, 2, 9014, 3, 9012, 4, 9016, 6, 9015, 7, 9017)));
    }

    @Test
    public void jubakoCheckerJudgesOnePage() {
        // 801: page 1 あした|バスで|がっこうへ|いきます, page 2 バスで|あした|がっこうへ|いきます; が / を are distractors
        TrainingJubako[] jubakos = db.getJubakoTrainings(801);
        AnswerChecker checker = new AnswerChecker(jubakos);
        // Both pages have six positions to fill, although their right words are placed
        // differently.
        assertEquals(6, checker.countAnswerable(1));
        assertEquals(6, checker.countAnswerable(2));

        // Keys are [row, column] lists. Arrays.asList compares by content, so newly built lists
        // find the same entries.
        Map<List<Integer>, Integer> page1 = answers(Arrays.asList(1, 1), 8011, Arrays.asList(2, 1), 8012, Arrays.asList(2, 2), 8013,
                Arrays.asList(3, 1), 8014, Arrays.asList(3, 2), 8015, Arrays.asList(4, 1), 8016);
        assertTrue(checker.isAnswerCorrect(1, page1));
        // The same placements fail on page 2, whose order begins with バスで.
        assertFalse("judged against page 2", checker.isAnswerCorrect(2, page1));

        // Copied so that page1 stays unchanged for the next case.
        Map<List<Integer>, Integer> wrong = new HashMap<>(page1);
        wrong.put(Arrays.asList(2, 2), 8017); // を instead of で
        assertFalse(checker.isAnswerCorrect(1, wrong));
        Map<List<Integer>, Integer> incomplete = new HashMap<>(page1);
        incomplete.remove(Arrays.asList(3, 2));
        assertFalse(checker.isAnswerCorrect(1, incomplete));
    }

    private static void tapSlot(PatternNormalActivity a, int slotImage) {
        long t = SystemClock.uptimeMillis();
        // Sends only an ACTION_UP at (1,1) with the same down and event time straight to the slot
        // image; no ACTION_DOWN comes before it.
        a.findViewById(slotImage).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private String records(String table) {
        return PatternScreensTest.records(host, table);
    }

    @Test
    public void answersUpdateTheRecordAndTheUploadHistory() {
        // Every media data source reports a 200 ms duration with no preparation delay. EMULATE
        // makes a player call in the wrong state act like the platform's player instead of being
        // ignored.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200, 0));
        ShadowMediaPlayer.setCreateListener((p, s) -> s.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        // the screen from the training list of lesson 1, on its first row (101, single slot: slot 1 is right)
        PatternNormalActivity a = PatternScreensTest.openFromList("1", 0, PatternNormalActivity.class);

        // On training 101 slot 1 is the right one, so slot 2 is wrong. Both tables then hold state
        // 2, written as "lesson,training,is_learned;".
        tapSlot(a, R.id.img_answer_2);
        a.findViewById(R.id.button_footer_judge).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.resultNGFrameLayout).getVisibility());
        assertEquals("1,101,2;", records("grammar_memorization"));
        assertEquals("1,101,2;", records("user_data_upload_grammar_memorization"));

        // After undo, slot 1 is picked; both rows change to 1 and no second row is added.
        a.findViewById(R.id.button_footer_undo).performClick();
        tapSlot(a, R.id.img_answer_1);
        a.findViewById(R.id.button_footer_judge).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.resultFrameLayout).getVisibility());
        assertEquals("1,101,1;", records("grammar_memorization")); // updated, not added
        assertEquals("1,101,1;", records("user_data_upload_grammar_memorization"));

        // after a sign-in has sent the history, the next answer adds a new upload row
        TrainingDatabase2 user = new TrainingDatabase2(host);
        // Empties the upload queue, so the next answer's updateHistory changes no row and inserts
        // a new one.
        user.clearHistory();
        user.close();
        a.findViewById(R.id.button_footer_undo).performClick();
        tapSlot(a, R.id.img_answer_2);
        a.findViewById(R.id.button_footer_judge).performClick();
        assertEquals("1,101,2;", records("grammar_memorization"));
        // The queue again holds exactly one row, the one added after it was cleared.
        assertEquals("1,101,2;", records("user_data_upload_grammar_memorization"));
    }
}
