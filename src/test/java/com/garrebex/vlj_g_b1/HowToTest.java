/*
 * Drives the how-to screens through Robolectric. The Top is started first, then the how-to screen
 * is built directly and each of its buttons is tapped. Each tap is checked by the activity it
 * starts, and that activity is built from the recorded intent. The particle-role and card screens
 * branch again to their three explanation screens, and each card description must finish when its
 * close button is tapped.
 */
package com.garrebex.vlj_g_b1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.garrebex.AppMain;
import com.garrebex.vlj_g_b1.ezoeshiki.EzoeshikiFeatures;

import jp.co.nttls.vlj.g.b2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** How-to screens: features, the role of particles and the cards, each down to its explanation screen. */
@RunWith(RobolectricTestRunner.class)
public class HowToTest {

    /**
     * Clicks the button and reads the intent that the click queued on the starting activity's
     * shadow. It checks the target class by name, then builds and sets up that class from the same
     * intent, so extras put in by the tap reach the new screen. A click that starts nothing gives
     * a null intent, and the test then fails on a NullPointerException rather than an assertion.
     */
    private static Activity tap(Activity from, int button, Class<?> expected) throws Exception {
        from.findViewById(button).performClick();
        Intent start = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), start.getComponent().getClassName());
        return Robolectric.buildActivity(expected.asSubclass(Activity.class), start).setup().get();
    }

    @Test
    public void howToScreensLeadToTheirExplanations() throws Exception {
        AppMain.start("b1");
        Activity howTo = Robolectric.buildActivity(HowToEzoeShikiActivity.class).setup().get();
        // The features screen is only checked as a target; the activity built for it is not used
        // further.
        tap(howTo, R.id.japaneseFeatureBtn, EzoeshikiFeatures.class);
        Activity roles = tap(howTo, R.id.particleRoleBtn, ParticleRoleActivity.class);
        for (int b : new int[] {R.id.oneBtn, R.id.twoBtn, R.id.threeBtn}) {
            tap(roles, b, ParticleExplanationActivity.class);
        }
        Activity cards = tap(howTo, R.id.jubakoCardBtn, JubakoCardActivity.class);
        for (int b : new int[] {R.id.partsOfSpeech1Btn, R.id.partsOfSpeech2Btn, R.id.partsOfSpeech3Btn}) {
            Activity description = tap(cards, b, CardDescriptionActivity.class);
            description.findViewById(R.id.closeBtn).performClick();
            assertTrue(description.isFinishing());
        }
    }
}
