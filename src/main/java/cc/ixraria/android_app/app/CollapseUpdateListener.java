package cc.ixraria.android_app.app;

import android.view.View;

/**
 * Shrinks the view with the animated height; CollapseEndListener hides it at the end.
 */
class CollapseUpdateListener implements com.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener {

    final NotificationSettingsActivity activity;
    final View view;

    CollapseUpdateListener(NotificationSettingsActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onAnimationUpdate(com.nineoldandroids.animation.ValueAnimator animation) {
        view.getLayoutParams().height = (Integer) animation.getAnimatedValue();
        view.requestLayout();
    }
}
