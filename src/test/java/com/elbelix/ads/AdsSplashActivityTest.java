/*
 * Tests the splash screen's routes to ThemeMain: straight through on a first launch, after a
 * five-second countdown on later launches, at once on a skip tap, and held back until resume when
 * the countdown ends while the screen is paused. Each route ends with the ThemeMain intent queued
 * and the splash finishing.
 */
package com.elbelix.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dotool.flashlockscreen.theme.tfb.R;
import com.elbelix.config.AppConfig;
import com.elbelix.config.LocaleUtils;
import com.elbelix.page.ThemeMain;
import com.zenvivel.prefs.PrefsCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AdsSplashActivityTest {

    /**
     * Pops the next started activity from the shadow, so each call consumes one intent.
     */
    private static void assertOpensThemeMain(AdsSplashActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ThemeMain.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    private static ActivityController<AdsSplashActivity> laterLaunch() {
        // Marking the launch done sends the splash down its ad path; idling then runs the work
        // posted during setup before the test reads any view.
        LocaleUtils.markLaunchDone();
        ActivityController<AdsSplashActivity> controller = Robolectric.buildActivity(AdsSplashActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    @Test
    public void firstLaunchGoesStraightToThemeMain() {
        // Sets the first-launch flag explicitly, because earlier tests in the same JVM may already
        // have marked it done.
        PrefsCache.putBoolean(AppConfig.firstLaunchKey, true);
        AdsSplashActivity activity = Robolectric.buildActivity(AdsSplashActivity.class).setup().get();
        assertOpensThemeMain(activity);
    }

    @Test
    public void laterLaunchShowsTheAdAndCountsDownToThemeMain() {
        AdsSplashActivity activity = laterLaunch().get();
        TextView skip = activity.findViewById(R.id.ads_skip);
        assertEquals(View.VISIBLE, skip.getVisibility());
        // The label starts at 5 and drops by one for each second of device time; "Skip 1" shows
        // during the last second, and ThemeMain opens when the fifth second passes.
        assertEquals("Skip 5", skip.getText().toString());
        for (int seconds = 4; seconds > 0; seconds--) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertEquals("Skip " + seconds, skip.getText().toString());
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertOpensThemeMain(activity);
    }

    @Test
    public void skipTapGoesAtOnce() {
        AdsSplashActivity activity = laterLaunch().get();
        activity.findViewById(R.id.ads_skip).performClick();
        assertOpensThemeMain(activity);
    }

    @Test
    public void countdownEndingWhilePausedWaitsForTheNextResume() {
        ActivityController<AdsSplashActivity> controller = laterLaunch();
        // Paused before the first tick, the page lets all five seconds pass without a launch;
        // resuming alone then opens ThemeMain.
        controller.pause();
        for (int seconds = 5; seconds > 0; seconds--) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        assertFalse(controller.get().isFinishing());
        controller.resume();
        assertOpensThemeMain(controller.get());
    }
}
