package cc.ixraria.android_app.app;

import android.view.View;
import android.view.ViewGroup;

/**
 * Once collapsed, the view is taken out of the layout and wraps its content again for the next
 * expand.
 */
class CollapseEndListener implements com.nineoldandroids.animation.Animator.AnimatorListener {

    final NotificationSettingsActivity activity;
    final View view;

    CollapseEndListener(NotificationSettingsActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onAnimationStart(com.nineoldandroids.animation.Animator animator) {
    }

    @Override
    public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {
        view.setVisibility(View.GONE);
        view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    @Override
    public void onAnimationCancel(com.nineoldandroids.animation.Animator animator) {
    }

    @Override
    public void onAnimationRepeat(com.nineoldandroids.animation.Animator animator) {
    }
}
