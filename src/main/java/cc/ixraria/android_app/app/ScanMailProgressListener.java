/*
 * On each frame, copies an animated float onto the scan screen: a formatted percentage label and
 * the progress bar value.
 */
package cc.ixraria.android_app.app;

class ScanMailProgressListener implements com.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener {
    final ScanMailActivity activity;

    ScanMailProgressListener(ScanMailActivity activity) {
        this.activity = activity;
    }

    public void onAnimationUpdate(com.nineoldandroids.animation.ValueAnimator animation) {
        // The animator must produce Float values, or this unboxing cast throws.
        float progress = (Float) animation.getAnimatedValue();
        this.activity.percentage.setText(String.format("%.0f%%", progress / 100.0f));
        // The int cast truncates, so 42.9 sets progress 42.
        this.activity.progress.setProgress((int) progress);
    }
}
