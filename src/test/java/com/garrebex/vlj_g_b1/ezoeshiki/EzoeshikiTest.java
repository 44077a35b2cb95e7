package com.garrebex.vlj_g_b1.ezoeshiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.garrebex.AppMain;
import com.garrebex.vlj_g_b1.EzoeshikiMenuActivity;

import jp.co.nttls.vlj.g.b2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Ezoe-shiki: the menu's pages show the shipped HTML files in the chosen language; list links open detail pages. */
@RunWith(RobolectricTestRunner.class)
public class EzoeshikiTest {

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
        webViews(a.getWindow().getDecorView(), out);
        return out;
    }

    /** Taps a menu entry and shows the screen it starts. */
    private static Activity open(Activity from, int button) throws Exception {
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
        top.getSharedPreferences("grammer", 0).edit().putString("select_lang", "ja").commit();
        Activity menu = Robolectric.buildActivity(EzoeshikiMenuActivity.class).setup().get();

        Activity features = open(menu, R.id.ezoeshikiFeatures);
        assertEquals(shipped(menu, "ezoe_feature1_ja.html"), shadowOf(webViews(features).get(0)).getLastLoadedUrl());
        features.findViewById(R.id.featureImgNext).performClick();
        assertEquals(1, ((ViewPager) features.findViewById(R.id.featureViewPager)).getCurrentItem());
        AppMain.waitFor(() -> webViews(features).stream().anyMatch(
                w -> shipped(menu, "ezoe_feature3_ja.html").equals(shadowOf(w).getLastLoadedUrl())), 30000);

        Activity parts = open(menu, R.id.kindOfPartOfSpeech);
        WebView list = webViews(parts).get(0);
        assertEquals(shipped(menu, "hinshi_ichiran_ja.html"), shadowOf(list).getLastLoadedUrl());
        // a link of the list page opens its detail page with the decoded title
        assertTrue(shadowOf(list).getWebViewClient().shouldOverrideUrlLoading(list,
                "file:///x/hinshi_joshi_pos_noun_ja.html?pos_noun_ja&%E5%90%8D%E8%A9%9E"));
        Intent detail = shadowOf(parts).getNextStartedActivity();
        assertEquals(EzoeModalActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("名詞", detail.getStringExtra("TITLE"));
        Activity modal = Robolectric.buildActivity(EzoeModalActivity.class, detail).setup().get();
        assertEquals(shipped(menu, "hinshi_joshi_pos_noun_ja.html"), shadowOf(webViews(modal).get(0)).getLastLoadedUrl());

        Activity particles = open(menu, R.id.typeOfParticle);
        assertEquals(shipped(menu, "joshi_ichiran_ja.html"), shadowOf(webViews(particles).get(0)).getLastLoadedUrl());

        Activity hierarchy = open(menu, R.id.hierarchicalStructure);
        assertTrue(AppMain.screenText(hierarchy.getWindow().getDecorView()).contains("あした　バスで　がっこうへ　いきます。"));
    }

    /** Every link of both list pages, in each shipped language, leads to a shipped detail page. */
    @Test
    public void everyListLinkLeadsToShippedDetailPage() throws Exception {
        Activity top = AppMain.start("b1");
        Pattern link = Pattern.compile("href=\"(hinshi_joshi_[^\"]+)\"");
        for (String lang : new String[] {"ja", "en"}) {
            top.getSharedPreferences("grammer", 0).edit().putString("select_lang", lang).commit();
            Activity menu = Robolectric.buildActivity(EzoeshikiMenuActivity.class).setup().get();
            for (int entry : new int[] {R.id.kindOfPartOfSpeech, R.id.typeOfParticle}) {
                Activity listScreen = open(menu, entry);
                WebView list = webViews(listScreen).get(0);
                String page = shadowOf(list).getLastLoadedUrl().substring("file:///".length());
                assertTrue(page, page.endsWith("_" + lang + ".html"));
                Matcher m = link.matcher(new String(Files.readAllBytes(new File(page).toPath()), StandardCharsets.UTF_8));
                int links = 0;
                while (m.find()) {
                    links++;
                    shadowOf(list).getWebViewClient().shouldOverrideUrlLoading(list, "file:///" + m.group(1));
                    Intent detail = shadowOf(listScreen).getNextStartedActivity();
                    String url = detail.getStringExtra("URL");
                    assertTrue(url, new File(url).isFile() && url.endsWith("_" + lang + ".html"));
                    assertTrue(m.group(1), !detail.getStringExtra("TITLE").contains("%"));
                }
                assertTrue(links > 0);
            }
        }
    }
}
