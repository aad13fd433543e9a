/*
 * With the stubbed InterstitialAd failing every load, checks that the splash screen starts
 * rulerActivity and finishes itself once its main-looper work has run.
 */
package com.alreno.ruler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

    @Test
    public void failedAdLoadEndsSplashAndOpensRuler() {
        StartScreen splash = Robolectric.buildActivity(StartScreen.class).setup().get();
        // Drains posted and delayed main-thread work, including any step that waits after the
        // failed load.
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(rulerActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
