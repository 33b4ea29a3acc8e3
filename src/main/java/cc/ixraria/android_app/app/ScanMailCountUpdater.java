/*
 * Updates the percentage, detail text and progress bar on each frame of the scan animator, whose
 * value runs on a 0 to 10000 scale.
 */
package cc.ixraria.android_app.app;

class ScanMailCountUpdater implements com.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener {

    final ScanMailStatusUpdater parent;

    ScanMailCountUpdater(ScanMailStatusUpdater parent) {
        this.parent = parent;
    }

    @Override
    public void onAnimationUpdate(com.nineoldandroids.animation.ValueAnimator animator) {
        float value = (Float) animator.getAnimatedValue();
        // For example, value 2500 prints 25% and, with count 40, a detail of 10 of 40 mails.
        parent.activity.percentage.setText(String.format("%.0f%%", value / 100));
        parent.activity.progress_indicator_detail.setText(parent.activity.getString(
                R.string.check_mail_progress_detail, (int) (value / 10000 * parent.status.count),
                parent.status.count));
        parent.activity.progress.setProgress((int) value);
    }
}
