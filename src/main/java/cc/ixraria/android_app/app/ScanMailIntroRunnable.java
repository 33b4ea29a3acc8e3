/*
 * Plays the scan screen's intro as one AnimatorSet. A 0-to-1 value animator drives
 * ScanMailIntroUpdateListener's layout changes, while object animators move circle1 and halve its
 * scale and slide circle2 down. ScanMailIntroEndListener then marks the activity ready and drains
 * its queue.
 */
package cc.ixraria.android_app.app;

import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;

class ScanMailIntroRunnable implements Runnable {
    final ScanMailActivity activity;
    final boolean resume;

    ScanMailIntroRunnable(ScanMailActivity activity, boolean resume) {
        this.activity = activity;
        this.resume = resume;
    }

    public void run() {
        // Read once and passed to the update listener, which uses it as label2's starting height
        // and its negative top margin.
        float label2Translation = this.activity.getResources().getDimension(R.dimen.scan_mail_label2_translation);
        // ofFloat produces Float values, which the update listener unboxes as a completeness from
        // 0 to 1.
        ValueAnimator step2 = ValueAnimator.ofFloat(0.0f, 1.0f);
        step2.addUpdateListener(new ScanMailIntroUpdateListener(this, label2Translation));
        float d1 = this.activity.getResources().getDimension(R.dimen.scan_mail_progress_circle_top_1);
        float d2 = this.activity.getResources().getDimension(R.dimen.scan_mail_progress_circle_top_2);
        float dc = this.activity.getResources().getDimension(R.dimen.scan_mail_progress_circle_center);
        AnimatorSet set = new AnimatorSet();
        // All six animators share the set's duration. circle1 moves down by d1 + dc and right by
        // dc, and circle2 moves from dc + d1 to dc + d2; for example, d1=10, d2=40 and dc=20 move
        // circle2 from 30 to 60.
        set.playTogether(step2, ObjectAnimator.ofFloat(this.activity.circle1, "translationY", 0.0f, d1 + dc), ObjectAnimator.ofFloat(this.activity.circle1, "translationX", 0.0f, dc), ObjectAnimator.ofFloat(this.activity.circle2, "translationY", dc + d1, dc + d2), ObjectAnimator.ofFloat(this.activity.circle1, "scaleX", 1.0f, 0.5f), ObjectAnimator.ofFloat(this.activity.circle1, "scaleY", 1.0f, 0.5f));
        // When resume is true the duration is 0, so the set jumps to its end values and this
        // listener runs without a visible animation; otherwise the set plays over 500 ms.
        set.addListener(new ScanMailIntroEndListener(this));
        // Start at once, or after a short delay
        set.setDuration(this.resume ? 0 : 500).start();
    }
}
