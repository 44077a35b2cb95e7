/*
 * Checks the banner strip on the conversation screen and the links page it opens. The test starts
 * the Top and sets the static selected lesson index to 0 before building the conversation screen.
 * It then measures the strip and the image in window coordinates, waits for the image's bottom
 * margin to carry it below the strip, and taps it to get the links page intent. That intent builds
 * the links page twice: first with the language the start left, then with Japanese stored. Each
 * link's address must end in its page name plus "_en" on the first pass, and plus nothing on the
 * second.
 */
package com.garrebex.vlj_g_b1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garrebex.AppMain;

import jp.co.nttls.vlj.g.b2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The promotion banner: its strip, its slide and the links page it opens. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {

    private static int bottomMargin(ImageView image) {
        // The image sits in a RelativeLayout; the slide is read through its bottom margin, which
        // goes below zero as the image moves down.
        return ((RelativeLayout.LayoutParams) image.getLayoutParams()).bottomMargin;
    }

    @Test
    public void bannerOpensLinksPageWhoseLinksFollowLanguage() throws Exception {
        Activity top = AppMain.start("b1");
        GrammarSelectionActivity.selectedLessonIndex = 0;
        // Taken before the screen is built, so the elapsed time checked after the slide covers the
        // whole display interval.
        long shown = System.currentTimeMillis();
        ConversationActivity conv = Robolectric.buildActivity(ConversationActivity.class).setup().get();
        View strip = conv.findViewById(R.id.convAdView);
        ImageView banner = (ImageView) strip.findViewById(R.id.img_advertisement);
        assertNotNull(banner.getDrawable());
        // the banner keeps to its strip at the bottom, below the screen's content, and its image shows in it
        int window = conv.getWindow().getDecorView().getHeight();
        int[] stripAt = new int[2];
        int[] imageAt = new int[2];
        strip.getLocationInWindow(stripAt);
        banner.getLocationInWindow(imageAt);
        assertTrue(stripAt[1] + "+" + strip.getHeight() + ", image " + imageAt[1] + "+" + banner.getHeight() + " in " + window,
                strip.getHeight() < window / 4 && banner.getHeight() > 0 && imageAt[1] >= stripAt[1]
                && imageAt[1] + banner.getHeight() <= stripAt[1] + strip.getHeight() && stripAt[1] + strip.getHeight() <= window);
        // after its interval (3 s by default) the image slides down out of the strip
        AppMain.waitFor(() -> bottomMargin(banner) <= -banner.getHeight(), 30000);
        assertTrue(System.currentTimeMillis() - shown >= 3000);
        banner.getLocationInWindow(imageAt);
        assertTrue(imageAt[1] >= stripAt[1] + strip.getHeight());
        // The image still opens the links page after sliding out.
        banner.performClick();
        Intent linksStart = shadowOf(conv).getNextStartedActivity();
        assertEquals(LinkActivity.class.getName(), linksStart.getComponent().getClassName());
        // taken off the screen and put back at the same width, the banner shows a live image again
        ViewGroup parent = (ViewGroup) strip.getParent();
        int at = parent.indexOfChild(strip);
        parent.removeView(strip);
        parent.addView(strip, at);
        AppMain.waitFor(() -> banner.getDrawable() != null, 30000);
        assertFalse(((BitmapDrawable) banner.getDrawable()).getBitmap().isRecycled());

        // The first pass expects the "_en" pages. The loop's last line then stores Japanese, so
        // the second pass expects no suffix.
        String[] suffixes = {"_en", ""};
        for (String suffix : suffixes) {
            Activity links = Robolectric.buildActivity(LinkActivity.class, linksStart).setup().get();
            int[] buttons = {R.id.linkBtnTap, R.id.nttLinkImg, R.id.schoolLinkImg};
            String[] pages = {"link_app", "link_company", "link_school"};
            for (int i = 0; i < buttons.length; i++) {
                links.findViewById(buttons[i]).performClick();
                Intent open = shadowOf(links).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, open.getAction());
                assertTrue(open.getDataString(), open.getDataString().endsWith("/" + pages[i] + suffix));
            }
            // commit writes synchronously, so the next LinkActivity built reads Japanese; after
            // the second pass the write changes nothing checked.
            top.getSharedPreferences("grammer", 0).edit().putString("select_lang", "ja").commit();
        }
    }
}
