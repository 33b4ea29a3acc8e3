/*
 * Drives the completion animation of ScanSMSDialogFragment's image. When the animator starts, it
 * records the image's scroll offset and subscribes itself to updates; each frame then scrolls the
 * image back toward zero.
 */
package cc.ixraria.android_app.app.dialog;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;

/**
 * Runs the completion animation: the scan animation was cancelled part-way, so the complete image
 * is brought back from its last offset to the centre of the circle.
 */
class CompleteAnimationListener implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {

    final ScanSMSDialogFragment.SmsScanTask task;
    int startOffset;

    CompleteAnimationListener(ScanSMSDialogFragment.SmsScanTask task) {
        this.task = task;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        // Read at start rather than at construction, so it is the offset the scan left behind. The
        // value is negative, since the scan scrolls to minus width times its fraction.
        startOffset = task.fragment.imageView.getScrollX();
        ((ValueAnimator) animation).addUpdateListener(this);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        float value = (Float) animation.getAnimatedValue();
        // With startOffset -120 and value 0.5, the image scrolls to -60; at value 1 it reaches 0.
        task.fragment.imageView.scrollTo((int) (startOffset * (1 - value)), 0);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Snaps to exactly 0 in case the last update was truncated short of it.
        task.fragment.imageView.scrollTo(0, 0);
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
