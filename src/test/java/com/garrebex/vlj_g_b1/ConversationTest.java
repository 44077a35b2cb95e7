/*
 * Robolectric tests that drive the conversation screen and its word-by-word detail screen for
 * lesson index 1, while recording every MediaPlayer the app creates so that assertions can name
 * the raw sound each one was built from. The @Before hook installs the shadow media info and a
 * create listener. Each test then starts the app, picks the lesson through the static
 * GrammarSelectionActivity.selectedLessonIndex and builds the activities directly. The detail
 * pager is read from a static field rather than from the instance. AppMain.waitFor polls with long
 * timeouts so that background playback and animation can reach each asserted state.
 */
package com.garrebex.vlj_g_b1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;

import com.garrebex.AppMain;

import jp.co.nttls.vlj.g.b2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Conversation: the lesson's two lines and their audio, then the word-by-word pages behind a balloon. */
@RunWith(RobolectricTestRunner.class)
public class ConversationTest {
    /**
     * Filled by the create listener in creation order, so the last element is always the newest
     * player. Tests clear it to look only at the players made after a given step.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void media() {
        // Every data source gets a 200 ms duration and no preparation delay, so the shadow players
        // can be prepared and can run to completion within the waits below.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200, 0));
        // Records each player as it is created. The listener writes into this test instance's
        // list.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /** The sounds created from raw resources so far, in order. */
    private List<String> sounds() {
        List<String> names = new ArrayList<>();
        for (MediaPlayer p : players) {
            // A resource id of 0 means the player was not made from a raw resource, so it adds no
            // name.
            int id = shadowOf(p).getSourceResId();
            if (id != 0) {
                names.add(RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id));
            }
        }
        return names;
    }

    private String lastSound() {
        List<String> s = sounds();
        // Gives an empty string while no named sound exists yet, so the waitFor predicates can
        // compare without an index error.
        return s.isEmpty() ? "" : s.get(s.size() - 1);
    }

    private static int visibility(View page, int id) {
        return page.findViewById(id).getVisibility();
    }

    @Test
    public void listeningAgainKeepsOnlyTheCurrentPlayer() throws Exception {
        AppMain.start("b1");
        GrammarSelectionActivity.selectedLessonIndex = 1;
        ConversationActivity conv = Robolectric.buildActivity(ConversationActivity.class).setup().get();
        // Clearing after setup leaves only the players created by the listen taps below.
        players.clear();
        conv.findViewById(R.id.convBtnListen).performClick();
        // Waits until the newest sound is the second line's and its player reports IDLE, and only
        // then taps listen again.
        AppMain.waitFor(() -> lastSound().equals("talk_02_02")
                && shadowOf(players.get(players.size() - 1)).getState() == ShadowMediaPlayer.State.IDLE, 30000);
        conv.findViewById(R.id.convBtnListen).performClick();
        // The second tap starts over from the first line.
        assertEquals("talk_02_01", lastSound());
        // every player made before the one now playing has been released
        for (MediaPlayer p : players.subList(0, players.size() - 1)) {
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(p).getState());
        }
    }

    /** The word-by-word screen that the system recreates (after it let the app go) shows both lines again. */
    @Test
    public void recreatedDetailShowsBothLines() throws Exception {
        AppMain.start("b1");
        GrammarSelectionActivity.selectedLessonIndex = 1;
        // With no intent passed, the starting page is set through this static field.
        ConversationDetailActivity.lastPage = 1;
        ActivityController<ConversationDetailActivity> detail = Robolectric.buildActivity(ConversationDetailActivity.class).setup();
        // recreate() destroys the activity and builds it again. The pages are then read through
        // the static viewPager field.
        detail.recreate();
        List<String> lines = new ArrayList<>();
        // Only the pages the pager currently has attached are its children.
        for (int i = 0; i < ConversationDetailActivity.viewPager.getChildCount(); i++) {
            lines.add(((TextView) ConversationDetailActivity.viewPager.getChildAt(i).findViewById(R.id.fconvDetTxtEnglish)).getText().toString());
        }
        // The order of attached children need not follow page order, so the texts are sorted
        // before they are compared.
        Collections.sort(lines);
        assertEquals("[I ate fish and natto., What did you eat yesterday?]", lines.toString());
        detail.get().findViewById(R.id.fconvDetBtnClose).performClick();
    }

    @Test
    public void lessonConversationPlaysAndAnimatesWordByWord() throws Exception {
        AppMain.start("b1");
        GrammarSelectionActivity.selectedLessonIndex = 1;
        ConversationActivity conv = Robolectric.buildActivity(ConversationActivity.class).setup().get();
        // The two balloon texts of lesson index 1.
        assertEquals("きのうなにをたべましたか？", ((TextView) conv.findViewById(R.id.convTxtMike)).getText().toString());
        assertEquals("さかなとなっとうをたべました。", ((TextView) conv.findViewById(R.id.convTxtYamada)).getText().toString());

        // listen: the first line's audio, then the second one's when it ends
        conv.findViewById(R.id.convBtnListen).performClick();
        // The tap creates the first sound right away. The second appears only after the first
        // completes, which takes the 200 ms media duration.
        assertEquals("talk_02_01", lastSound());
        AppMain.waitFor(() -> lastSound().equals("talk_02_02"), 30000);

        // the second balloon opens the word-by-word screen on its page
        conv.findViewById(R.id.convTxtYamada).performClick();
        // getNextStartedActivity consumes the recorded intent. That intent is then used to build
        // the detail screen by hand.
        Intent detailStart = shadowOf(conv).getNextStartedActivity();
        assertEquals(ConversationDetailActivity.class.getName(), detailStart.getComponent().getClassName());
        // Cleared before the detail screen is built, so only the players it creates are counted.
        players.clear();
        ConversationDetailActivity detail = Robolectric.buildActivity(ConversationDetailActivity.class, detailStart).setup().get();
        // The intent from the second balloon selects page 1.
        assertEquals(1, ConversationDetailActivity.viewPager.getCurrentItem());
        View replay = detail.findViewById(R.id.fconvDetBtnReplay);
        AppMain.waitFor(() -> lastSound().equals("talk_02_02"), 30000);

        // each word slides onto its picture and is hidden; と and なっとう use their table images
        View page = ConversationDetailActivity.viewPager.getChildAt(1);
        // The table background becoming visible and item5 becoming hidden mark the end of the word
        // animation. The checks below read the final state.
        AppMain.waitFor(() -> visibility(page, R.id.tableBack) == View.VISIBLE
                && visibility(page, R.id.item5) == View.INVISIBLE, 60000);
        for (int id : new int[] {R.id.table11, R.id.table12, R.id.table22, R.id.table42, R.id.tableTO2}) {
            assertEquals(View.VISIBLE, visibility(page, id));
        }
        assertEquals(View.INVISIBLE, visibility(page, R.id.table21));
        assertEquals(View.INVISIBLE, visibility(page, R.id.item1));
        // the audio has ended: replay is offered and plays the line again
        AppMain.waitFor(replay::isEnabled, 30000);
        players.clear();
        replay.performClick();
        // Replay turns disabled as soon as it is tapped, while the line plays again.
        assertFalse(replay.isEnabled());
        AppMain.waitFor(() -> lastSound().equals("talk_02_02"), 30000);

        // the page arrow moves to the first line's page and plays it
        players.clear();
        // The previous-page arrow lives inside the page view, not in the activity layout.
        page.findViewById(R.id.fconvDetImageBtnPrev).performClick();
        AppMain.waitFor(() -> lastSound().equals("talk_02_01"), 30000);
        assertEquals(0, ConversationDetailActivity.viewPager.getCurrentItem());

        detail.findViewById(R.id.fconvDetBtnClose).performClick();
        assertTrue(detail.isFinishing());
        // A static flag on the fragment records that closing asked it to stop.
        assertTrue(ConversationDetailFragment.isStopped);
    }
}
