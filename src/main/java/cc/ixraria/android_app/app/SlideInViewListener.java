/*
 * Animator listener that makes the given view visible when its animation starts.
 * HowToUsePagerAdapter attaches it to the phone's slide on page 0.
 */
package cc.ixraria.android_app.app;

import android.view.View;

class SlideInViewListener implements com.nineoldandroids.animation.Animator.AnimatorListener {
    final HowToUsePagerAdapter adapter;
    final View view;

    /**
     * Visibility is set on each start, so a restarted animation shows the view again.
     */
    SlideInViewListener(HowToUsePagerAdapter adapter, View view) {
        this.adapter = adapter;
        this.view = view;
    }

    @Override
    public void onAnimationStart(com.nineoldandroids.animation.Animator animator) {
        // Only onAnimationStart acts, turning the view visible; the other three do nothing.
        view.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {

    }

    @Override
    public void onAnimationCancel(com.nineoldandroids.animation.Animator animator) {

    }

    @Override
    public void onAnimationRepeat(com.nineoldandroids.animation.Animator animator) {

    }
}
