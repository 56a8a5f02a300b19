/*
 * Checks with Robolectric how LoadingBallAnimation adds a child view to its parent on start and
 * keeps it through a stop call. The child is removed and the parent hidden only after the
 * interrupted flag is set and the main looper runs the pending steps. The second test restarts
 * after such a stop and expects the parent and its child to be visible again before the next
 * interrupt clears them.
 */
package com.elbelix.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LoadingBallAnimationTest {

    @Test
    public void stopTakesEffectOnlyOnceAStepHasRun() {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        LoadingBallAnimation animation = new LoadingBallAnimation(parent, parent.getContext());
        // start is expected to add exactly one child to the empty parent.
        animation.start();
        assertEquals(1, parent.getChildCount());

        // stop by itself changes nothing that is visible, so the child count stays at one until a
        // step runs.
        animation.stop();
        assertEquals(1, parent.getChildCount());

        // The balls turn until interrupted; the interrupt ends them after the first step.
        animation.interrupted = true;
        // Running the queued main-looper tasks lets a step see the flag and remove the view.
        ShadowLooper.idleMainLooper();
        assertEquals(0, parent.getChildCount());
        assertEquals(View.GONE, parent.getVisibility());
    }

    @Test
    public void aRestartShowsTheBallsAndGoesOnFromTheStepItStoppedAt() {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        LoadingBallAnimation animation = new LoadingBallAnimation(parent, parent.getContext());
        animation.start();
        animation.interrupted = true;
        ShadowLooper.idleMainLooper();

        // Stopped by the second animator: the restart turns it again, then the interrupt ends it.
        animation.start();
        assertEquals(View.VISIBLE, parent.getVisibility());
        // getChildAt(0) must exist again after the first interrupt emptied the parent, so the
        // restart puts a child back.
        assertEquals(View.VISIBLE, parent.getChildAt(0).getVisibility());
        animation.interrupted = true;
        ShadowLooper.idleMainLooper();
        assertEquals(0, parent.getChildCount());
    }
}
