/*
 * Builds, without starting, slide animations for news items, the news detail view, guide pages and
 * hints; callers run them with start(). All but getHintTranslateAnimation return nineoldandroids
 * animators on translationX or translationY. They are chained with AnimatorSet.playSequentially,
 * so each step begins when the previous one ends, and several start from the view's current
 * translation. getNewsItemSelected hides parentView through its listener, getNewsItemsIn shows it
 * again, and getNewsDetailOut hides its target when it ends. Distances come from getWidth and
 * getHeight, which are 0 before layout.
 */
package com.taldarel.lock.animation;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

import com.taldarel.lock.utils.PhoneUtils;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.Animator.AnimatorListener;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.animation.AnimatorProxy;

public class AnimationFactory {
    /**
     * Swipes the item left from its current offset in 300 ms, then jumps it one width to the right
     * and slides it back to 0 in 500 ms. With width 720 and offset 0 that is 0 → -720, then 720 →
     * 0, 800 ms in all.
     */
    public static Animator getNewsItemDroped(final View target) {
        float translationX = AnimatorProxy.wrap(target).getTranslationX();
        Animator exitAnimator = ObjectAnimator.ofFloat(target, "translationX", translationX,-target.getWidth());
        exitAnimator.setInterpolator(new AccelerateInterpolator());
        exitAnimator.setDuration(300);
        Animator enterAnimator = ObjectAnimator.ofFloat(target, "translationX", target.getWidth(),0);
        enterAnimator.setInterpolator(new DecelerateInterpolator());
        enterAnimator.setDuration(500);
        AnimatorSet set = new AnimatorSet();
        set.playSequentially(exitAnimator, enterAnimator);
        set.addListener(new AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        return set;
    }

    public static Animator getNewsItemsDroped(final View target) {
        // The start subtracts the status bar height from the current Y offset, so with offset 0
        // and a 75 px bar the view starts at -75.
        final float translationY = AnimatorProxy.wrap(target).getTranslationY() - PhoneUtils.getStatusBarHeight(target.getContext());
        Animator flyAnimator = ObjectAnimator.ofFloat(target, "translationY", translationY,-target.getHeight());
        flyAnimator.setInterpolator(new AccelerateInterpolator());
        flyAnimator.setDuration(300);
        // The second leg re-enters from one height below and overshoots 50 px above rest, and
        // backAnimator then settles it at 0. For height 1280 that is start → -1280, 1280 → -50,
        // -50 → 0, over 300 + 300 + 100 ms.
        Animator backPullAnimator = ObjectAnimator.ofFloat(target, "translationY", target.getHeight(),-50);
        backPullAnimator.setInterpolator(new AccelerateInterpolator());
        backPullAnimator.setDuration(300);
        Animator backAnimator = ObjectAnimator.ofFloat(target, "translationY", -50, 0);
        backAnimator.setInterpolator(new DecelerateInterpolator());
        backAnimator.setDuration(100);
        AnimatorSet set = new AnimatorSet();
        set.playSequentially(flyAnimator, backPullAnimator, backAnimator);
        set.addListener(new AnimatorListener() {
            
            @Override
            public void onAnimationStart(Animator animation) {
            }
            
            @Override
            public void onAnimationRepeat(Animator animation) {
            }
            
            @Override
            public void onAnimationEnd(Animator animation) {
            }
            
            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        return set;
    }
    
    /**
     * Pushes the views off to the right one after another: target from its current offset, then
     * itemView1, then itemView2 and parentView together. Each step takes 100 ms, 300 ms in all.
     * parentView travels its width plus 100, so 820 px for width 720.
     */
    public static Animator getNewsItemSelected(final View target, View itemView1, View itemView2,final View parentView) {
        float translationX = AnimatorProxy.wrap(target).getTranslationX();
        Animator exitAnimator = ObjectAnimator.ofFloat(target, "translationX", translationX,target.getWidth());
        exitAnimator.setInterpolator(new AccelerateInterpolator());
        exitAnimator.setDuration(100);
        Animator exitAnimator1 = ObjectAnimator.ofFloat(itemView1, "translationX", 0,itemView1.getWidth());
        exitAnimator1.setInterpolator(new AccelerateInterpolator());
        exitAnimator1.setDuration(100);
        Animator exitAnimator2 = ObjectAnimator.ofFloat(itemView2, "translationX", 0,itemView2.getWidth());
        exitAnimator2.setInterpolator(new AccelerateInterpolator());
        exitAnimator2.setDuration(100);
        Animator exitAnimator3 = ObjectAnimator.ofFloat(parentView, "translationX", 0,parentView.getWidth()+100);
        exitAnimator3.setInterpolator(new AccelerateInterpolator());
        exitAnimator3.setDuration(100);
        AnimatorSet set = new AnimatorSet();
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(exitAnimator2, exitAnimator3);
        set.playSequentially(exitAnimator, exitAnimator1, animatorSet);
        set.addListener(new AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            // parentView is hidden both at the end and on cancel, so a run that is cut short still
            // leaves it invisible rather than partly slid.
            @Override
            public void onAnimationEnd(Animator animation) {
                parentView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                parentView.setVisibility(View.INVISIBLE);
            }
        });
        return set;
    }
    
    /**
     * Slides the views in from one width to the right: itemView1 and parentView together, then
     * itemView2, then itemView3. Each step takes 100 ms after a 100 ms start delay, 400 ms in all.
     */
    public static Animator getNewsItemsIn(View itemView1, View itemView2, View itemView3, final View parentView) {
        Animator item1Animator = ObjectAnimator.ofFloat(itemView1, "translationX", itemView1.getWidth(),0);
        item1Animator.setInterpolator(new DecelerateInterpolator());
        item1Animator.setDuration(100);
        Animator parentAnimator = ObjectAnimator.ofFloat(parentView, "translationX", parentView.getWidth(), 0);
        parentAnimator.setInterpolator(new DecelerateInterpolator());
        parentAnimator.setDuration(100);
        // Three values make keyframes spaced evenly over the animation's fraction. The item goes
        // from width to -50 in the first half and from -50 to 0 in the second, so it overshoots
        // left before it rests.
        Animator item2Animator = ObjectAnimator.ofFloat(itemView2, "translationX", itemView2.getWidth(),-50,0);
        item2Animator.setInterpolator(new DecelerateInterpolator());
        item2Animator.setDuration(100);
        Animator item3Animator = ObjectAnimator.ofFloat(itemView3, "translationX", itemView3.getWidth(),-50,0);
        item3Animator.setInterpolator(new DecelerateInterpolator());
        item3Animator.setDuration(100);
        AnimatorSet set = new AnimatorSet();
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(item1Animator, parentAnimator);
        set.playSequentially(animatorSet, item2Animator, item3Animator);
        set.addListener(new AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                // Makes parentView visible when the set starts, since getNewsItemSelected's
                // listener leaves it INVISIBLE.
                parentView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        set.setStartDelay(100);
        return set;
    }

    public static Animator getNewsDetailIn(final View target) {
        // Enters from the left: -width, an overshoot to +50, then 0, all in 100 ms. If both are
        // started together, the 400 ms delay equals the full run of getNewsItemsIn (100 + 3 × 100
        // ms).
        Animator enterAnimator = ObjectAnimator.ofFloat(target, "translationX", -target.getWidth(),50,0);
        enterAnimator.setInterpolator(new DecelerateInterpolator());
        enterAnimator.setDuration(100);
        enterAnimator.setStartDelay(400);
        enterAnimator.addListener(new AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                // Makes the target visible when the animation starts, since getNewsDetailOut
                // leaves it INVISIBLE.
                target.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        return enterAnimator;
    }
    
    public static Animator getNewsDetailOut(final View target) {
        // Always starts at 0 rather than the current offset, and moves left by one width in 100
        // ms.
        Animator exitAnimator = ObjectAnimator.ofFloat(target, "translationX", 0,-target.getWidth());
        exitAnimator.setInterpolator(new AccelerateInterpolator());
        exitAnimator.setDuration(100);
        exitAnimator.addListener(new AnimatorListener() {
            
            @Override
            public void onAnimationStart(Animator animation) {
                
            }
            
            @Override
            public void onAnimationRepeat(Animator animation) {
            }
            
            @Override
            public void onAnimationEnd(Animator animation) {
                // The view keeps its -width translation and is also set INVISIBLE, so
                // getNewsDetailIn has to make it visible again. clearAnimation drops any view
                // Animation still attached.
                target.clearAnimation();
                target.setVisibility(View.INVISIBLE);
            }
            
            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        return exitAnimator;
    }

    public static Animator getGuidePageDroped(View target) {
        // Starts from the current translation, so the view leaves from where it is.
        float translationX = ViewHelper.getTranslationX(target);
        Animator exitAnimator = ObjectAnimator.ofFloat(target, "translationX", translationX,-target.getWidth());
        // Runs for 1000 ms with an accelerating curve, from the current offset to one width to the
        // left.
        exitAnimator.setInterpolator(new AccelerateInterpolator());
        exitAnimator.setDuration(1000);
        return exitAnimator;
    }
    
    public static Animator getNewsItemsDislikeIn(View target) {
        // Slides the view in 100 px over 1 s, to rest at its layout position.
        Animator enterAnimator = ObjectAnimator.ofFloat(target, "translationX", 100, 0);
        enterAnimator.setInterpolator(new DecelerateInterpolator());
        enterAnimator.setDuration(1000);
        return enterAnimator;
    }
    
    /**
     * Returns a legacy view Animation with absolute pixel deltas on X only. No duration is set, so
     * the caller must set one, since Animation defaults to 0 ms. It moves only the drawing, not
     * the view's layout or touch area.
     */
    public static TranslateAnimation getHintTranslateAnimation(float fromX, float toX) {
        return new TranslateAnimation(fromX, toX, 0, 0);
    }
    
    /**
     * Makes the same translationX move as getHintBackAnimator, but in 100 ms instead of 500 ms. No
     * interpolator is set, so ValueAnimator's default accelerate-decelerate curve applies.
     */
    public static Animator getHintTranslateAnimator(View target, float fromX, float toX) {
        Animator translateAnimator = ObjectAnimator.ofFloat(target, "translationX", fromX, toX);
        translateAnimator.setDuration(100);
        return translateAnimator;
    }

    public static Animator getHintBackAnimator(View target, float fromX, float toX) {
        Animator translateAnimator = ObjectAnimator.ofFloat(target, "translationX", fromX, toX);
        translateAnimator.setDuration(500);
        return translateAnimator;
    }
}
