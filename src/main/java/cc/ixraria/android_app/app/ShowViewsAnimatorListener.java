/*
 * Reveals the phone image when HowToUsePageListener's phone animation starts, and on page 1 also
 * the address view.
 */
package cc.ixraria.android_app.app;

import android.view.View;

/**
 * Shows one or two views from onAnimationStart() and ignores the other three callbacks.
 */
class ShowViewsAnimatorListener implements com.nineoldandroids.animation.Animator.AnimatorListener {
    final HowToUsePageListener pageListener;
    final View view;
    final View extraView;

    ShowViewsAnimatorListener(HowToUsePageListener listener, View primary, View secondary) {
        pageListener = listener;
        view = primary;
        extraView = secondary;
    }

    @Override
    public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {}
    @Override
    public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {}
    @Override
    public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {}
    @Override
    public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {
        view.setVisibility(View.VISIBLE);
        // extraView is null on pages other than 1, where the address view is not looked up.
        if (extraView != null) {
            extraView.setVisibility(View.VISIBLE);
        }
    }
}
