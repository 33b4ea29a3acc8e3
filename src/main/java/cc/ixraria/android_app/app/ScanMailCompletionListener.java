/*
 * Added only when the status reports success, it waits for the final progress animation to end,
 * then shows the completed state and clears the activity's handler.
 */
package cc.ixraria.android_app.app;

class ScanMailCompletionListener implements com.nineoldandroids.animation.Animator.AnimatorListener {

    final ScanMailStatusUpdater parent;

    ScanMailCompletionListener(ScanMailStatusUpdater parent) {
        this.parent = parent;
    }

    @Override
    public void onAnimationStart(com.nineoldandroids.animation.Animator anim) {
    }

    @Override
    public void onAnimationEnd(com.nineoldandroids.animation.Animator anim) {
        parent.activity.showCompleted();
        parent.activity.handler = null;
    }

    @Override
    public void onAnimationCancel(com.nineoldandroids.animation.Animator anim) {
    }

    @Override
    public void onAnimationRepeat(com.nineoldandroids.animation.Animator anim) {
    }
}
