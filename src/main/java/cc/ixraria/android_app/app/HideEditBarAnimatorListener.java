/*
 * Counterpart of ShowEditBarAnimatorListener: that listener makes the edit bar visible when an
 * animation starts, and this one takes it out of the layout once a hide animation is over.
 */
package cc.ixraria.android_app.app;

import android.view.View;

/**
 * Only onAnimationEnd acts, setting the edit bar to GONE so it no longer takes layout space.
 */
class HideEditBarAnimatorListener implements com.nineoldandroids.animation.Animator.AnimatorListener {
    final ItineraryDetailFragment fragment;

    HideEditBarAnimatorListener(ItineraryDetailFragment itineraryDetailFragment) {
        fragment = itineraryDetailFragment;
    }

    @Override
    public void onAnimationStart(com.nineoldandroids.animation.Animator animator) {

    }

    @Override
    public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {
        // Visibility changes only after the animation completes, so the bar stays drawn for the
        // whole time it animates out.
        fragment.edit_bar.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationCancel(com.nineoldandroids.animation.Animator animator) {

    }

    @Override
    public void onAnimationRepeat(com.nineoldandroids.animation.Animator animator) {

    }
}
