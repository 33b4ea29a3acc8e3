/*
 * Animator listener that hides the train-line task's brief view when an animation ends.
 */
package cc.ixraria.android_app.app;

import android.view.View;

class HideOnEndAnimatorListener implements com.nineoldandroids.animation.Animator.AnimatorListener {
    /**
     * The task whose briefView is hidden. The field is read when the animation ends, not when the
     * listener is built.
     */
    final EventDetailActivity.TrainlineLoadTask holder;

    HideOnEndAnimatorListener(EventDetailActivity.TrainlineLoadTask holder) {
        this.holder = holder;
    }

    @Override
    public void onAnimationStart(com.nineoldandroids.animation.Animator animator) {
    }

    @Override
    public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {
        // Only onAnimationEnd acts. GONE takes briefView out of the layout, not just out of sight.
        holder.briefView.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationCancel(com.nineoldandroids.animation.Animator animator) {
    }

    @Override
    public void onAnimationRepeat(com.nineoldandroids.animation.Animator animator) {
    }
}
