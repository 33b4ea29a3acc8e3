/*
 * Makes the AnimatorSet of LoadingDialogFragment loop by restarting it from its own end callback.
 * It checks isAdded first, so the loop stops at the first end after the fragment leaves.
 */
package cc.ixraria.android_app.app.dialog;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;

/**
 * Starts the loading icon's animation set again each time it ends, so it loops for as long as the
 * dialog fragment is added.
 */
class LoadingAnimationListener implements Animator.AnimatorListener {

    final LoadingDialogFragment fragment;
    final AnimatorSet set;

    LoadingAnimationListener(LoadingDialogFragment fragment, AnimatorSet set) {
        this.fragment = fragment;
        this.set = set;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (fragment.isAdded()) {
            // Each start runs the whole set again from its beginning, so every loop begins from
            // the same state.
            set.start();
        }
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
