/*
 * Robolectric tests of lesson index 1's grammar point screens, built directly after the app is
 * started. They cover the learning screen's explanation modal, its video link and the example
 * scenes pager. Every MediaPlayer created is recorded so a tapped cell's raw sound can be checked.
 * A picture's frame is identified by the resource name of its drawable. Other tests cover the
 * scenes screen after recreation and the choice of the explanation HTML by lesson and language.
 * Static fields carry state between the tests and the screens:
 * GrammarSelectionActivity.selectedLessonIndex, LearningDetailActivity.pager and
 * GrammarDetailFragment.stopRequested.
 */
package com.garrebex.vlj_g_b1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.garrebex.AppMain;
import com.garrebex.vlj_g_b1.ezoeshiki.EzoeModalActivity;

import jp.co.nttls.vlj.g.b2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Grammar point: the explanation page and video of the lesson, and the example scenes page by page. */
@RunWith(RobolectricTestRunner.class)
public class GrammarSceneTest {

    /**
     * The drawable resource the image was created from names the frame currently shown.
     */
    private static String frame(ImageView picture) {
        return picture.getResources().getResourceEntryName(shadowOf(picture.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void lessonScenesPlayCellsAnimateAndPage() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // Every data source gets a 200 ms duration and no preparation delay. Each player created
        // is recorded in creation order.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        AppMain.start("b1");
        GrammarSelectionActivity.selectedLessonIndex = 1;
        LearningActivity learning = Robolectric.buildActivity(LearningActivity.class).setup().get();

        // the explanation opens the lesson's page of the shipped HTML in a modal WebView
        learning.findViewById(R.id.learnBtnKaisetu).performClick();
        Intent modal = shadowOf(learning).getNextStartedActivity();
        // The modal is passed the lesson's explanation title.
        assertEquals("Relational Particle wo", modal.getStringExtra("TITLE"));
        Activity shown = Robolectric.buildActivity(EzoeModalActivity.class, modal).setup().get();
        // The WebView loads a file URL under the app's files directory, built from the package
        // name.
        assertEquals("file:///data/data/" + learning.getPackageName() + "/files/html/3aj6_en.html",
                shadowOf((WebView) shown.findViewById(R.id.ezoeModalWebView)).getLastLoadedUrl());
        // The HTML page is present on disk at that path.
        assertTrue(new File(learning.getFilesDir(), "html/3aj6_en.html").isFile());

        learning.findViewById(R.id.learningBtnVideo).performClick();
        Intent video = shadowOf(learning).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        // The video opens as a view intent whose data string ends in the lesson's path.
        assertTrue(video.getDataString().endsWith("/s002/grammar"));

        // the example scenes, as a finger moves through them (touch mode)
        learning.findViewById(R.id.learnBtnExample).performClick();
        Intent example = shadowOf(learning).getNextStartedActivity();
        ((Instrumentation) Class.forName("androidx.test.platform.app.InstrumentationRegistry")
                .getMethod("getInstrumentation").invoke(null)).setInTouchMode(true);
        ActivityController<LearningDetailActivity> controller = Robolectric.buildActivity(LearningDetailActivity.class, example).setup();
        // Window focus is delivered explicitly after setup.
        controller.windowFocusChanged(true);
        LearningDetailActivity detail = controller.get();
        ViewPager pager = LearningDetailActivity.pager;
        View page0 = pager.getChildAt(0);
        View page1 = pager.getChildAt(1);

        // lesson 2 page 1 uses scene 2a; a tapped cell plays its own sound
        page0.findViewById(R.id.table23).performClick();
        MediaPlayer cell = players.get(players.size() - 1);
        assertEquals(R.raw.grammar_02_01_05, shadowOf(cell).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(cell).getState());

        // the scene frames of the shown page cycle
        ImageView picture0 = page0.findViewById(R.id.pagerImgPicture);
        ImageView picture1 = page1.findViewById(R.id.pagerImgPicture);
        // Waits in turn for frames 01 to 04 and then 01 again, so the scene cycles through four
        // frames and wraps around.
        for (String f : new String[] {"01", "02", "03", "04", "01"}) {
            AppMain.waitFor(() -> frame(picture0).equals("ill_bv1_d2_learn_d_scean2a" + f), 30000);
        }
        // Page 1 is not shown, so it stays on its first frame.
        assertEquals("ill_bv1_d2_learn_d_scean2b01", frame(picture1));

        // the next arrow moves on: the new page animates, the old one rests on its first frame
        page0.findViewById(R.id.grammerDetailNext).performClick();
        // Moving to the next page is asynchronous, so the test waits for the pager.
        AppMain.waitFor(() -> pager.getCurrentItem() == 1, 30000);
        AppMain.waitFor(() -> frame(picture1).equals("ill_bv1_d2_learn_d_scean2b02"), 30000);
        // Once the pager has moved on, page 0 returns to its first frame.
        assertEquals("ill_bv1_d2_learn_d_scean2a01", frame(picture0));
        page1.findViewById(R.id.table42).performClick();
        // A cell on page 1 plays the second page's sound.
        assertEquals(R.raw.grammar_02_02_05, shadowOf(players.get(players.size() - 1)).getSourceResId());

        detail.findViewById(R.id.grDtBtnClose).performClick();
        assertTrue(detail.isFinishing());
        // A static flag records that the fragment was asked to stop when the screen closed.
        assertTrue(GrammarDetailFragment.stopRequested);
    }

    /** Scenes that the system recreates (after it let the app go) show each its own page again. */
    @Test
    public void recreatedScenesShowTheirPages() throws Exception {
        AppMain.start("b1");
        GrammarSelectionActivity.selectedLessonIndex = 1;
        ActivityController<LearningDetailActivity> controller = Robolectric.buildActivity(LearningDetailActivity.class).setup();
        // recreate() destroys the activity and builds it again. The pages are then read through
        // the static pager field.
        controller.recreate();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < LearningDetailActivity.pager.getChildCount(); i++) {
            shown.add(frame(LearningDetailActivity.pager.getChildAt(i).findViewById(R.id.pagerImgPicture)));
        }
        // The order of attached children need not follow page order, so the frame names are sorted
        // before they are compared.
        Collections.sort(shown);
        // After recreation, each of the three scenes shows its own first frame.
        assertEquals("[ill_bv1_d2_learn_d_scean2a01, ill_bv1_d2_learn_d_scean2b01, ill_bv1_d2_learn_d_scean2c01]", shown.toString());
        controller.get().findViewById(R.id.grDtBtnClose).performClick();
    }

    /** The explanation page is chosen by lesson and by the chosen language, and is shipped. */
    @Test
    public void explanationPageFollowsLessonAndLanguage() throws Exception {
        Activity top = AppMain.start("b1");
        // The Japanese language is chosen, so the expected pages below carry the _ja suffix.
        top.getSharedPreferences("grammer", 0).edit().putString("select_lang", "ja").commit();
        // The expected page for lesson index 0, 1 and 2, in that order.
        String[] pages = {"3aj2_ja", "3aj6_ja", "3aj5_ja"};
        for (int lesson = 0; lesson < 3; lesson++) {
            GrammarSelectionActivity.selectedLessonIndex = lesson;
            LearningActivity learning = Robolectric.buildActivity(LearningActivity.class).setup().get();
            // The jubako image opens the same explanation modal as the explanation button.
            learning.findViewById(R.id.learnImgJubako).performClick();
            Intent modal = shadowOf(learning).getNextStartedActivity();
            assertEquals("data/data/" + learning.getPackageName() + "/files/html/" + pages[lesson] + ".html", modal.getStringExtra("URL"));
            assertTrue(modal.getStringExtra("TITLE").startsWith("かんけいじょし"));
            assertTrue(new File(learning.getFilesDir(), "html/" + pages[lesson] + ".html").isFile());
        }
    }
}
