/*
 * Moves ScanMailActivity's queue of pending UI steps forward each time a watched animation
 * finishes, so the queued steps run one after another and not together.
 */
package cc.ixraria.android_app.app;

class ScanMailAnimatorListener implements com.nineoldandroids.animation.Animator.AnimatorListener {
    final ScanMailActivity activity;

    ScanMailAnimatorListener(ScanMailActivity activity) {
        this.activity = activity;
    }

    public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
        // End also follows a cancel, so a cancelled animation still lets the queue advance.
        this.activity.runNextPendingTask();
    }

    public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {
    }

    public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {
    }

    public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {
    }
}
