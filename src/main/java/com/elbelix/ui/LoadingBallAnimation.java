/*
 * Runs a looping loading animation of two ball rows, each flipped from 0 to 180 degrees by its own
 * animator, passing control back and forth through the end listeners. The shared step field picks
 * the next frame: odd steps finish on the first row's animator and even steps on the second's.
 * Each finish recolours and shows or hides balls, bumps step and starts the other animator. start
 * attaches the inflated view to the parent and resumes from the step saved by stop; stop cancels
 * both animators, saves the step and detaches the view. A stop request through interrupted takes
 * effect only at a step's end, after the first end callback since start.
 */
package com.elbelix.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elbelix.config.ResourceIds;

/**
 * 4个小球转动的动画
 */
public final class LoadingBallAnimation {

    private static final int ballGreenRes = ResourceIds.drawables.theme_ball_green;
    private static final int ballYellowRes = ResourceIds.drawables.theme_ball_yellow;
    private static final int ballRedRes = ResourceIds.drawables.theme_ball_red;

    private ViewGroup parentView;

    private View rootView;

    private LinearLayout ballLayout1;
    private LinearLayout ballLayout2;

    private ImageView ball1;
    private ImageView ball2;
    private ImageView ball3;
    private ImageView ball4;

    private ObjectAnimator rotateAnimator1;
    private ObjectAnimator rotateAnimator2;

    /**
     * Current frame of the cycle: 1 on a new instance, then 2 to 7 in a loop, and 0 after stop
     * until start restores it.
     */
    private int step = 1;
    /**
     * Zero means stop has not run yet, so start keeps the current step; otherwise start copies
     * this value back into step.
     */
    private int pausedStep;//为了上次停留的地方接着进行动画。
    /**
     * Reset to 0 by start and increased after every end callback, so the first finish after a
     * start never stops the loop.
     */
    private int animCount = 0;//为了控制至少完成一次动画再响应中断。
    /**
     * Set by callers to ask for a stop; it is read at the end of each step, and start clears it.
     */
    public boolean interrupted = false;
    
    /**
     * 初始化动画，设置动画属性。
     */
    public LoadingBallAnimation(ViewGroup viewParent, Context context) {
        if (rootView == null) {
            rootView = LayoutInflater.from(context).inflate(
                    ResourceIds.layouts.layout_loading_anim_ball, viewParent, false);
        }
        this.parentView = viewParent;

        ballLayout1 = rootView.findViewById(ResourceIds.ids.ll_ball1);
        ballLayout2 = rootView.findViewById(ResourceIds.ids.ll_ball2);
        ball1 = rootView.findViewById(ResourceIds.ids.iv_ball1);
        ball2 = rootView.findViewById(ResourceIds.ids.iv_ball2);
        ball3 = rootView.findViewById(ResourceIds.ids.iv_ball3);
        ball4 = rootView.findViewById(ResourceIds.ids.iv_ball4);

        int layout1W = (ballLayout1.getRight() - ballLayout1.getLeft()) / 2;
        int layout2W = (ballLayout2.getRight() - ballLayout2.getLeft()) / 2;
        
        // Half-turn of the first row in 600 ms, slowing toward the end; the same animator is
        // reused for steps 1, 3, 5 and 7.
        rotateAnimator1 =
                ObjectAnimator.ofFloat(ballLayout1, "rotation", 0.0f, 180.0f);
        ballLayout1.setRotationX(layout1W);
        ballLayout1.setRotationY(ballLayout1.getHeight() / 2);
        rotateAnimator1.setInterpolator(new DecelerateInterpolator());
        rotateAnimator1.setDuration(600);
        rotateAnimator1.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Odd steps end here: unless a stop was requested, each branch prepares the balls
                // for the next frame, moves step to the following even value and starts the second
                // row's animator.
                if (step == 1) {
                    if (interrupted && animCount > 0) {//不可以在开始时终止。
                        stop();
                    } else {
                        ball3.setBackgroundResource(ballGreenRes);
                        ball3.setAlpha(1f);
                        ball1.setAlpha(0f);
                        step++;
                        rotateAnimator2.start();
                    }
                } else if (step == 3) {
                    if (interrupted && animCount > 0) {
                        stop();
                    } else {
                        ball4.setBackgroundResource(ballGreenRes);
                        ball4.setAlpha(1f);
                        ball3.setBackgroundResource(ballYellowRes);
                        ball1.setAlpha(0f);
                        ballLayout2.setRotation(180);
                        step++;
                        rotateAnimator2.start();
                    }
                } else if (step == 5) {
                    if (interrupted && animCount > 0) {
                        stop();
                    } else {
                        ball4.setBackgroundResource(ballYellowRes);
                        ball4.setAlpha(1f);
                        ball3.setBackgroundResource(ballRedRes);
                        ball1.setAlpha(0f);
                        ballLayout2.setRotation(180);
                        step++;
                        rotateAnimator2.start();
                    }
                } else if (step == 7) {
                    if (interrupted && animCount > 0) {
                        stop();
                    } else {
                        ball3.setBackgroundResource(ballGreenRes);
                        ball1.setAlpha(0f);
                        ball4.setBackgroundResource(ballRedRes);
                        ball4.setAlpha(1f);
                        ballLayout2.setRotation(0);
                        // Step 7 wraps to 2 rather than going on to 8, so the loop runs 2 through
                        // 7 again and again and step 1 is only an entry frame for a new or resumed
                        // instance.
                        step = 2;
                        rotateAnimator2.start();
                    }
                }
                // Counts this finish whether or not it led to stop.
                animCount++;
            }
        });

    
        rotateAnimator2 =
                ObjectAnimator.ofFloat(ballLayout2, "rotation", 0.0f, 180.0f);
        ballLayout2.setRotationX(layout2W);
        ballLayout2.setRotationY(ballLayout2.getHeight() / 2);
        rotateAnimator2.setInterpolator(new DecelerateInterpolator());
        rotateAnimator2.setDuration(600);
        rotateAnimator2.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Even steps end here and mirror the odd branches, handing over to the first row's
                // animator; step 6 goes on to 7.
                if (step == 2) {
                    if (interrupted && animCount > 0) {
                        stop();
                    } else {
                        ball1.setBackgroundResource(ballYellowRes);
                        ball1.setAlpha(1f);
                        ball2.setBackgroundResource(ballRedRes);
                        ball4.setAlpha(0f);
                        ballLayout1.setRotation(180);
                        step++;
                        rotateAnimator1.start();
                    }
                } else if (step == 4) {
                    if (interrupted && animCount > 0) {
                        stop();
                    } else {
                        ball1.setBackgroundResource(ballRedRes);
                        ball1.setAlpha(1f);
                        ball2.setBackgroundResource(ballGreenRes);
                        ball4.setAlpha(0f);
                        ballLayout1.setRotation(180);
                        step++;
                        rotateAnimator1.start();
                    }
                } else if (step == 6) {
                    if (interrupted && animCount > 0) {
                        stop();
                    } else {
                        ball1.setBackgroundResource(ballGreenRes);
                        ball1.setAlpha(1f);
                        ball2.setBackgroundResource(ballYellowRes);
                        ball4.setAlpha(0f);
                        ballLayout1.setRotation(180);
                        ballLayout2.setRotation(180);
                        step = 7;
                        rotateAnimator1.start();
                    }
                }
                animCount++;
            }
        });
    }

    /**
     * Does nothing while either animator runs, so repeated calls during a loop neither re-add the
     * view nor restart a step.
     */
    public final void start() {
        if (rotateAnimator1 != null 
                && rotateAnimator2 != null
                && !rotateAnimator1.isRunning()
                && !rotateAnimator2.isRunning()) {
            
            // 为避免 重复addView 进行此处理。
            if (parentView != null && rootView != null) {
                // addView throws when the child still has a parent, hence the removal first.
                parentView.removeView(rootView);
            }
            parentView.addView(rootView);
            rootView.setVisibility(View.VISIBLE);
            parentView.setVisibility(View.VISIBLE);
            
            // 动画控制相关参数初始化。
            if (pausedStep != 0) {// 为了上次停留的地方接着进行动画。
                step = pausedStep;
            }
            animCount = 0;// 为了控制至少完成一次动画再响应中断。
            interrupted = false;
            
            // 偶数步由第二个动画接着进行。
            (step % 2 == 0 ? rotateAnimator2 : rotateAnimator1).start();
        }
    }

    /**
     * Ignored until at least one end callback has run since the last start; after that both
     * animators are cancelled, the step is saved, and the view and its parent are hidden, with the
     * view detached.
     */
    public final void stop() {
        if (animCount > 0) {//结束动画时，必须已经动起来了。
            if (rotateAnimator1 != null && rotateAnimator2 != null) {
                if (rotateAnimator1 != null) {
                    rotateAnimator1.cancel();
                }

                if (rotateAnimator2 != null) {
                    rotateAnimator2.cancel();
                }

                // Example: a stop at the end of step 5 saves 5, and the next start sees that 5 is
                // odd and begins again with the first row's animator.
                pausedStep = step;
                step = 0;
                rootView.setVisibility(View.GONE);
                parentView.removeView(rootView);
                parentView.setVisibility(View.GONE);
            }
        }
    }
}
