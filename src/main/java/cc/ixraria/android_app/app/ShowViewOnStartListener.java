/*
 * Animator listener that makes a view visible when its animation begins, so the view can stay
 * hidden until the animation starts.
 */
package cc.ixraria.android_app.app;

import android.view.View;

class ShowViewOnStartListener implements com.nineoldandroids.animation.Animator.AnimatorListener {
    final HowToUseFragment fragment;
    final View view;

    /**
     * The view is set VISIBLE on every start, so a restarted animation shows it again.
     */
    ShowViewOnStartListener(HowToUseFragment fragment, View view) {
        this.fragment = fragment;
        this.view = view;
    }

    @Override
    public void onAnimationStart(com.nineoldandroids.animation.Animator animator) {
        // Only onAnimationStart acts, making the view visible; the other three do nothing.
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
