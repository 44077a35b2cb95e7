/*
 * Robolectric tests drive the Ezoe-shiki screens from the menu activity, after each test has
 * called AppMain.start("b1"). open clicks a menu button, takes the intent the menu started and
 * builds that activity with it. webViews walks the window's view tree to collect every WebView,
 * whose last loaded URL is compared with what shipped returns; shipped asserts that the HTML file
 * exists under files/html and builds its file URL. The features check also saves and restores
 * instance state. The hierarchical-structure tests locate word cards by their layout tops and
 * track MediaPlayer shadows to check release and garbage collection.
 */
package com.garrebex.vlj_g_b1.ezoeshiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrebex.AppMain;
import com.garrebex.vlj_g_b1.EzoeshikiMenuActivity;

import jp.co.nttls.vlj.g.b2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Ezoe-shiki: the menu's pages show the shipped HTML files in the chosen language; list links open detail pages;
 * the hierarchical-structure demo.
 */
@RunWith(RobolectricTestRunner.class)
public class EzoeshikiTest {

    /**
     * Depth-first walk: a WebView is collected and not descended into, and any other ViewGroup has
     * its children visited in index order. The list order therefore follows the layout tree, and
     * the tests rely on that when they use index 0 and 1.
     */
    private static void webViews(View view, List<WebView> out) {
        if (view instanceof WebView) {
            out.add((WebView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                webViews(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static List<WebView> webViews(Activity a) {
        List<WebView> out = new ArrayList<>();
        // Starting from the decor view covers every view in the window, not only the content view.
        webViews(a.getWindow().getDecorView(), out);
        return out;
    }

    /** Taps a menu entry and shows the screen it starts. */
    private static Activity open(Activity from, int button) throws Exception {
        // The click must start an activity: getNextStartedActivity returns null otherwise, and the
        // next line then throws. The component's class name is loaded by reflection so that one
        // helper serves every menu button, and the intent is passed on so its extras reach the new
        // screen.
        from.findViewById(button).performClick();
        Intent start = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(start.getComponent().getClassName()).asSubclass(Activity.class), start)
                .setup().get();
    }

    /** The path an HTML page of this app is loaded from, checked to be a shipped file. */
    private static String shipped(Activity a, String name) {
        File file = new File(a.getFilesDir(), "html/" + name);
        assertTrue(file + " shipped", file.isFile());
        return "file:///" + file.getPath();
    }

    @Test
    public void menuPagesShowChosenLanguageAndListLinksOpenDetails() throws Exception {
        Activity top = AppMain.start("b1");
        // commit writes synchronously, so the language is in place before the menu and its pages
        // read it; every page opened afterwards is expected in its _ja file.
        top.getSharedPreferences("grammer", 0).edit().putString("select_lang", "ja").commit();
        Activity menu = Robolectric.buildActivity(EzoeshikiMenuActivity.class).setup().get();

        Activity features = open(menu, R.id.ezoeshikiFeatures);
        assertEquals(shipped(menu, "ezoe_feature1_ja.html"), shadowOf(webViews(features).get(0)).getLastLoadedUrl());
        // Next moves the pager to index 1. The wait below searches all WebViews for feature3,
        // because the pager also builds the page beyond the current one and that load may arrive
        // later; it gives up after 30000 ms.
        features.findViewById(R.id.featureImgNext).performClick();
        assertEquals(1, ((ViewPager) features.findViewById(R.id.featureViewPager)).getCurrentItem());
        AppMain.waitFor(() -> webViews(features).stream().anyMatch(
                w -> shipped(menu, "ezoe_feature3_ja.html").equals(shadowOf(w).getLastLoadedUrl())), 30000);
        // the page left keeps its own file
        assertEquals(shipped(menu, "ezoe_feature1_ja.html"), shadowOf(webViews(features).get(0)).getLastLoadedUrl());
        assertEquals(shipped(menu, "ezoe_feature2_ja.html"), shadowOf(webViews(features).get(1)).getLastLoadedUrl());
        // rebuilt from its saved state (the system let it go), the screen shows its pages again, on the same page
        Bundle state = new Bundle();
        // onSaveInstanceState is protected and is called by reflection. The filled Bundle is
        // handed to setup(state) of a new activity with the same intent, as when the system
        // rebuilds a screen it let go.
        ReflectionHelpers.callInstanceMethod(features, "onSaveInstanceState", ClassParameter.from(Bundle.class, state));
        Activity restored = Robolectric.buildActivity(EzoeshikiFeatures.class, features.getIntent()).setup(state).get();
        // The restored pager keeps index 1, and its second WebView loads feature2 again.
        assertEquals(1, ((ViewPager) restored.findViewById(R.id.featureViewPager)).getCurrentItem());
        assertEquals(shipped(menu, "ezoe_feature2_ja.html"), shadowOf(webViews(restored).get(1)).getLastLoadedUrl());

        Activity parts = open(menu, R.id.kindOfPartOfSpeech);
        WebView list = webViews(parts).get(0);
        assertEquals(shipped(menu, "hinshi_ichiran_ja.html"), shadowOf(list).getLastLoadedUrl());
        // a link of the list page opens its detail page with the decoded title
        assertTrue(shadowOf(list).getWebViewClient().shouldOverrideUrlLoading(list,
                "file:///x/hinshi_joshi_pos_noun_ja.html?pos_noun_ja&%E5%90%8D%E8%A9%9E"));
        // The link's path is /x, yet the modal below loads the shipped
        // hinshi_joshi_pos_noun_ja.html, so only the file name picks the detail page. The query
        // carries an id and, after '&', a percent-encoded title that arrives decoded in the TITLE
        // extra.
        Intent detail = shadowOf(parts).getNextStartedActivity();
        assertEquals(EzoeModalActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("名詞", detail.getStringExtra("TITLE"));
        // a title in %u escapes is decoded too
        shadowOf(list).getWebViewClient().shouldOverrideUrlLoading(list, "file:///x/hinshi_joshi_pos_noun_ja.html?pos_noun_ja&%u540D%u8A5E");
        // The same title written as %u escapes yields the same extra, so both escape styles are
        // accepted.
        assertEquals("名詞", shadowOf(parts).getNextStartedActivity().getStringExtra("TITLE"));
        // The modal is built from the first link's intent and must load the named detail file from
        // the shipped folder.
        Activity modal = Robolectric.buildActivity(EzoeModalActivity.class, detail).setup().get();
        assertEquals(shipped(menu, "hinshi_joshi_pos_noun_ja.html"), shadowOf(webViews(modal).get(0)).getLastLoadedUrl());

        Activity particles = open(menu, R.id.typeOfParticle);
        assertEquals(shipped(menu, "joshi_ichiran_ja.html"), shadowOf(webViews(particles).get(0)).getLastLoadedUrl());

    }

    /**
     * The three word-card ImageViews, in the slot order the captions are read in.
     */
    private static final int[] CARDS = {R.id.strImg00, R.id.strImg01, R.id.strImg02};

    /**
     * The demo counts as moving while any of the three cards still has an Animation set; the wait
     * needs all three to be clear.
     */
    private static boolean moving(Activity demo) {
        for (int card : CARDS) {
            if (demo.findViewById(card).getAnimation() != null) {
                return true;
            }
        }
        return false;
    }

    /** Hierarchical structure: after Try, each Shuffle moves the word cards, one a row, to the order the caption names. */
    @Test
    public void hierarchicalStructureShufflesThroughTheSixOrders() throws Exception {
        AppMain.start("b1");
        Activity menu = Robolectric.buildActivity(EzoeshikiMenuActivity.class).setup().get();
        menu.findViewById(R.id.hierarchicalStructure).performClick();
        Intent start = shadowOf(menu).getNextStartedActivity();
        // Window focus is delivered after setup, as on a device, before the card positions are
        // read.
        Activity demo = Robolectric.buildActivity(HierarchicalStructure.class, start).setup().windowFocusChanged(true).get();
        Map<Integer, String> words = new HashMap<>();
        words.put(R.drawable.img_kouzou_ashita, "あした");
        words.put(R.drawable.img_kouzou_bus, "バスで");
        words.put(R.drawable.img_kouzou_gakkou, "がっこうへ");
        // The card tops before Try serve as the three row positions; their pitch is slots[1] -
        // slots[0].
        int[] slots = new int[3];
        for (int i = 0; i < 3; i++) {
            slots[i] = demo.findViewById(CARDS[i]).getTop();
        }
        demo.findViewById(R.id.strBtnTry).performClick();
        // the six orders in turn, back to the first, and on again (the seventh reloads the first order's cards)
        String[] orders = {"あした　がっこうへ　バスで", "がっこうへ　あした　バスで", "がっこうへ　バスで　あした",
            "バスで　あした　がっこうへ", "バスで　がっこうへ　あした", "あした　バスで　がっこうへ", "あした　がっこうへ　バスで"};
        for (String order : orders) {
            demo.findViewById(R.id.strBtnShuffle).performClick();
            // The deadline is 500 ms, past the 300 ms move, so a check cannot pass before the
            // animation has started.
            long settled = SystemClock.uptimeMillis() + 500; // the move (300 ms) has run its course
            AppMain.waitFor(() -> SystemClock.uptimeMillis() >= settled && !moving(demo), 5000);
            String[] rows = new String[3];
            for (int card : CARDS) {
                ImageView view = demo.findViewById(card);
                // Example: with slots 100, 250 and 400, a top of 398 gives round(298 / 150) =
                // round(1.99) = 2. The assert then requires it to be within 2 px of slots[2] and
                // that no other card has already taken that row.
                int row = Math.round((view.getTop() - slots[0]) / (float) (slots[1] - slots[0]));
                assertTrue(order + ": card at " + view.getTop(), row >= 0 && row < 3 && Math.abs(view.getTop() - slots[row]) <= 2 && rows[row] == null);
                // The card's word comes from the drawable resource it was created from, so a card
                // showing the wrong image fails even if it sits in the right row.
                rows[row] = words.get(shadowOf(view.getDrawable()).getCreatedFromResId());
            }
            // Words are joined with the ideographic space U+3000, as in the expected orders.
            assertEquals(order, String.join("　", rows));
            // The caption is the same order followed by "いきます。".
            assertEquals(order + "　いきます。", ((TextView) demo.findViewById(R.id.strTxtExample)).getText().toString());
        }
    }

    /** Leaving the demo after its sound: the player is released and nothing keeps the screen in memory. */
    @Test
    public void hierarchicalStructureLetsGoOfPlayerAndScreenWhenLeft() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // Every data source reports a 200 ms duration with no preparation delay. The create
        // listener records each player the screen makes, so the last one is the one Play made.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        AppMain.start("b1");
        Activity menu = Robolectric.buildActivity(EzoeshikiMenuActivity.class).setup().get();
        menu.findViewById(R.id.hierarchicalStructure).performClick();
        ActivityController<HierarchicalStructure> demo = Robolectric.buildActivity(HierarchicalStructure.class,
                shadowOf(menu).getNextStartedActivity()).setup();
        demo.get().findViewById(R.id.strBtnTry).performClick();
        demo.get().findViewById(R.id.strBtnPlay).performClick();
        MediaPlayer sound = players.get(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(sound).getState());
        // The weak reference does not keep the screen alive, so it can later show whether anything
        // else does.
        WeakReference<Activity> left = new WeakReference<>(demo.get());
        demo.pause().stop().destroy();
        // END is the state after release(), so destroying the screen must release its player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).getState());
        // The test's own strong references (the player, the list and the controller) are dropped,
        // so only references the app keeps can hold the screen.
        sound = null;
        players.clear();
        demo = null;
        // Up to 20 collections 50 ms apart, about one second, before the screen is required to be
        // gone.
        for (int i = 0; i < 20 && left.get() != null; i++) {
            System.gc();
            Thread.sleep(50);
        }
        assertNull(left.get());
    }
}
