/*
 * Copies each animation frame to the percentage label and bar; on the 0 to 10000 scale, 7300 shows
 * 73% and sets the bar to 7300.
 */
package cc.ixraria.android_app.app;

class ScanMailProgressUpdater implements com.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener {

    final ScanMailActivity activity;

    ScanMailProgressUpdater(ScanMailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationUpdate(com.nineoldandroids.animation.ValueAnimator animator) {
        float value = (Float) animator.getAnimatedValue();
        activity.percentage.setText(String.format("%.0f%%", value / 100));
        activity.progress.setProgress((int) value);
    }
}
