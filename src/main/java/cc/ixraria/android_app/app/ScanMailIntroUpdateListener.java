/*
 * Updates the scan intro layout on each frame: the animated completeness from 0 to 1 sets line2's
 * height, label2's height and top margin, and circle1's size, so these change in step with the
 * rest of the intro set.
 */
package cc.ixraria.android_app.app;

import android.view.View;
import android.widget.LinearLayout;

class ScanMailIntroUpdateListener implements com.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener {
    /**
     * Starting height of label2, and also how far it is pulled up at the start through a negative
     * top margin.
     */
    final float labelHeight;
    final ScanMailIntroRunnable parent;

    ScanMailIntroUpdateListener(ScanMailIntroRunnable parent, float labelHeight) {
        this.parent = parent;
        this.labelHeight = labelHeight;
    }

    public void onAnimationUpdate(com.nineoldandroids.animation.ValueAnimator animation) {
        // These views are shown and progress reset on every frame.
        this.parent.activity.line2.setVisibility(View.VISIBLE);
        this.parent.activity.label2.setVisibility(View.VISIBLE);
        this.parent.activity.circle1.setVisibility(View.VISIBLE);
        this.parent.activity.progress.setProgress(0);
        float completeness = (Float) animation.getAnimatedValue();
        // line2 grows from 0 to line2Height; with line2Height 200 and completeness 0.5 it is 100.
        this.parent.activity.line2.getLayoutParams().height = (int) (this.parent.activity.line2Height * completeness);
        this.parent.activity.line2.requestLayout();
        // label2's height goes from labelHeight to label2Height while its top margin goes from
        // -labelHeight to 0; with labelHeight 40, label2Height 100 and completeness 0.5 this gives
        // height 70 and margin -20. The cast requires label2's parent to be a LinearLayout.
        this.parent.activity.label2.getLayoutParams().height = (int) (this.labelHeight + (this.parent.activity.label2Height - this.labelHeight) * completeness);
        ((LinearLayout.LayoutParams) this.parent.activity.label2.getLayoutParams()).topMargin = -((int) (this.labelHeight * (1.0f - completeness)));
        this.parent.activity.label2.requestLayout();
        // Width and height both follow circle1Height × (1 − 0.512 × completeness), so the circle
        // stays square; 100px at completeness 1 gives 48 after int truncation of 48.8.
        this.parent.activity.circle1.getLayoutParams().height = (int) (this.parent.activity.circle1Height * (1.0d - completeness * 0.512d));
        this.parent.activity.circle1.getLayoutParams().width = (int) (this.parent.activity.circle1Height * (1.0d - completeness * 0.512d));
        this.parent.activity.circle1.requestLayout();
    }
}
