package com.garrebex.vlj_g_b1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garrebex.AppMain;
import com.garrebex.vlj_g_b1.view.AdvertisementView;

import jp.co.nttls.vlj.g.b2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The promotion banner and the links page it opens. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {

    private static int bottomMargin(ImageView image) {
        return ((RelativeLayout.LayoutParams) image.getLayoutParams()).bottomMargin;
    }

    @Test
    public void bannerOpensLinksPageWhoseLinksFollowLanguage() throws Exception {
        Activity top = AppMain.start("b1");
        GrammarSelectionActivity.selectedLessonIndex = 0;
        ConversationActivity conv = Robolectric.buildActivity(ConversationActivity.class).setup().get();
        ImageView banner = (ImageView) conv.findViewById(R.id.convAdView).findViewById(R.id.img_advertisement);
        assertNotNull(banner.getDrawable());
        banner.performClick();
        Intent linksStart = shadowOf(conv).getNextStartedActivity();
        assertEquals(LinkActivity.class.getName(), linksStart.getComponent().getClassName());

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
            top.getSharedPreferences("grammer", 0).edit().putString("select_lang", "ja").commit();
        }
    }

    /** The banner image stays for the styled interval, then slides down out of view. */
    @Test
    public void bannerSlidesAwayAfterItsStyledInterval() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AdvertisementView ad = new AdvertisementView(host, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.image, "@drawable/img_advertisement_banner")
                .addAttribute(R.attr.interval, "700").build());
        long shown = System.currentTimeMillis();
        host.setContentView(ad);
        ImageView image = (ImageView) ad.findViewById(R.id.img_advertisement);
        AppMain.waitFor(() -> image.getHeight() > 0, 30000);
        assertEquals(0, bottomMargin(image));
        AppMain.waitFor(() -> bottomMargin(image) <= -image.getHeight(), 30000);
        assertTrue(System.currentTimeMillis() - shown >= 700);
    }
}
