/*
 * Animates a view's height with a nineoldandroids animator. Each frame writes the animator's
 * current Integer value into the view's layout height and asks for a new layout pass.
 */
package cc.ixraria.android_app.app;

import android.view.View;
import android.view.ViewGroup;

/**
 * Grows the view with the animated height; at the end it wraps its content again.
 */
class ExpandUpdateListener implements com.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener {

    final NotificationSettingsActivity activity;
    final View view;

    ExpandUpdateListener(NotificationSettingsActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onAnimationUpdate(com.nineoldandroids.animation.ValueAnimator animation) {
        // Before the fraction reaches 1, the value is cast to Integer, so the animator must
        // produce ints. The final frame sets WRAP_CONTENT instead of the end value, so later
        // content changes still resize the view.
        view.getLayoutParams().height = animation.getAnimatedFraction() < 1
                ? (Integer) animation.getAnimatedValue() : ViewGroup.LayoutParams.WRAP_CONTENT;
        view.requestLayout();
    }
}
