package com.garrebex.vlj_g_b1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.garrebex.AppMain;
import com.garrebex.vlj_common.util.Preferences;

import jp.co.nttls.vlj.g.b2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The start of each edition: the Top starts its Splash, which prepares the content, and the Top comes back. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static void assertPrepared(Activity top) {
        assertFalse(top.isFinishing());
        assertTrue(new File(top.getFilesDir(), "html/hinshi_ichiran_ja.html").isFile());
        assertTrue(top.getDatabasePath("grammar_memorization.sqlite").isFile());
        assertFalse(Preferences.getString("AP_INSTANCE_ID", "").isEmpty());
        // the language button shows the language's name from the lang table
        assertEquals("English", ((TextView) top.findViewById(R.id.jpnBtn)).getText().toString());
        // signed out: the Top stays locked behind its dummy image
        assertEquals(View.VISIBLE, top.findViewById(R.id.topImgDummy).getVisibility());
    }

    @Test
    public void bizEditionStarts() throws Exception {
        assertPrepared(AppMain.start("biz"));
    }

    @Test
    public void b1EditionStarts() throws Exception {
        assertPrepared(AppMain.start("b1"));
    }
}
