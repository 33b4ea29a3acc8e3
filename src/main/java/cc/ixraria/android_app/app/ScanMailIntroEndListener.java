/*
 * Completes the scan intro: it marks the activity ready, runs the next pending task, then replays
 * any scan status that was stored while the intro played.
 */
package cc.ixraria.android_app.app;

class ScanMailIntroEndListener implements com.nineoldandroids.animation.Animator.AnimatorListener {
    final ScanMailIntroRunnable parent;

    ScanMailIntroEndListener(ScanMailIntroRunnable parent) {
        this.parent = parent;
    }

    public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
        // isReady is set before the calls below, so they already see the activity as ready.
        this.parent.activity.isReady = true;
        this.parent.activity.runNextPendingTask();
        // Apply a status that arrived while the intro was running
        if (this.parent.activity.scanStatus != null) {
            // Nothing is replayed if no status has been stored; otherwise the stored status is
            // applied with false as the second argument.
            this.parent.activity.onStatusUpdate(this.parent.activity.scanStatus, false);
        }
    }

    public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {
    }

    public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {
    }

    public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {
    }
}
