/*
 * Only onAnimationEnd acts: it sets the progress bar to 0 and the label to 0%, so both show the
 * empty state together.
 */
package cc.ixraria.android_app.app;

class ScanMailResetListener implements com.nineoldandroids.animation.Animator.AnimatorListener {

    final ScanMailActivity activity;

    ScanMailResetListener(ScanMailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(com.nineoldandroids.animation.Animator animator) {
    }

    @Override
    public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {

        activity.progress.setProgress(0);
        activity.percentage.setText("0%");
    }

    @Override
    public void onAnimationCancel(com.nineoldandroids.animation.Animator animator) {

    }

    @Override
    public void onAnimationRepeat(com.nineoldandroids.animation.Animator animator) {
    }
}
