/*
 * Used by HowToUsePageListener on page 1 to reveal the logo row as its slide-in animation starts.
 */
package cc.ixraria.android_app.app;

import android.view.View;

/**
 * Makes a single view visible from onAnimationStart(). The other callbacks do nothing.
 */
class ShowViewAnimatorListener implements com.nineoldandroids.animation.Animator.AnimatorListener {
    final HowToUsePageListener pageListener;
    final View view;

    ShowViewAnimatorListener(HowToUsePageListener listener, View newView) {
        pageListener = listener;
        view = newView;
    }

    @Override
    public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {
        // Visibility changes at the start rather than the end, so the view is seen throughout its
        // animation.
        view.setVisibility(View.VISIBLE);
    }
    @Override
    public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {}
    @Override
    public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {}
    @Override
    public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {}
}
