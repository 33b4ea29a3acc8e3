package cc.ixraria.android_app.app;

import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;

class ScanMailIntroRunnable implements Runnable {
    final ScanMailActivity activity;
    final boolean success;

    ScanMailIntroRunnable(ScanMailActivity activity, boolean success) {
        this.activity = activity;
        this.success = success;
    }

    public void run() {
        float label2 = this.activity.getResources().getDimension(R.dimen.scan_mail_label2_translation);
        // The 0 to 1 values reach the update listener as completeness.
        ValueAnimator step2 = ValueAnimator.ofFloat(new float[]{0.0f, 1.0f});
        step2.addUpdateListener(new ScanMailIntroUpdateListener(this, label2));
        float d1 = this.activity.getResources().getDimension(R.dimen.scan_mail_progress_circle_top_1);
        float d2 = this.activity.getResources().getDimension(R.dimen.scan_mail_progress_circle_top_2);
        float dc = this.activity.getResources().getDimension(R.dimen.scan_mail_progress_circle_center);
        AnimatorSet set = new AnimatorSet();
        // circle1 moves down by d1 + dc and right by dc while halving its scale; circle2 moves
        // from dc + d1 to dc + d2. With d1 = 10 and dc = 40, circle1 ends 50 down and 40 right.
        set.playTogether(step2, ObjectAnimator.ofFloat(this.activity.circle1, "translationY", new float[]{0.0f, d1 + dc}), ObjectAnimator.ofFloat(this.activity.circle1, "translationX", new float[]{0.0f, dc}), ObjectAnimator.ofFloat(this.activity.circle2, "translationY", new float[]{dc + d1, dc + d2}), ObjectAnimator.ofFloat(this.activity.circle1, "scaleX", new float[]{1.0f, 0.5f}), ObjectAnimator.ofFloat(this.activity.circle1, "scaleY", new float[]{1.0f, 0.5f}));
        set.addListener(new ScanMailIntroEndListener(this));
        // Start at once, or after a short delay
        set.setDuration((long) (this.success ? 0 : 500)).start();
    }
}
