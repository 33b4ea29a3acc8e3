/*
 * Counterpart of HideEditBarAnimatorListener. The edit bar becomes visible as a show animation
 * starts, so it is seen for the whole animation rather than appearing only at the end.
 */
package cc.ixraria.android_app.app;

import android.view.View;

/**
 * Only onAnimationStart acts, making the edit bar VISIBLE. The other three callbacks are empty.
 */
class ShowEditBarAnimatorListener implements com.nineoldandroids.animation.Animator.AnimatorListener {
    final ItineraryDetailFragment fragment;

    ShowEditBarAnimatorListener(ItineraryDetailFragment itineraryDetailFragment) {
        fragment = itineraryDetailFragment;
    }

    @Override
    public void onAnimationStart(com.nineoldandroids.animation.Animator animator) {
        // This is done at the start, not the end, because a GONE view is not drawn while it
        // animates.
        fragment.edit_bar.setVisibility(View.VISIBLE);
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
