/*
 * Animates the step layout as the animated value changes, growing line1, sliding label3 down into
 * place and shrinking circle2, each as a fraction of sizes saved in the activity.
 */
package cc.ixraria.android_app.app;

import android.view.View;
import android.widget.LinearLayout;

class ScanMailLayoutAnimator implements com.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener {

    final ScanMailActivity activity;

    ScanMailLayoutAnimator(ScanMailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationUpdate(com.nineoldandroids.animation.ValueAnimator animator) {

        // The views are made visible on every frame so they appear from the first frame on.
        activity.line1.setVisibility(View.VISIBLE);
        activity.circle2.setVisibility(View.VISIBLE);
        activity.label3.setVisibility(View.VISIBLE);

        float value = (Float) animator.getAnimatedValue();
        activity.line1.getLayoutParams().height =
                (int) (activity.line1Height * value);
        activity.line1.requestLayout();

        ((LinearLayout.LayoutParams) activity.label3.getLayoutParams()).topMargin =
                (int) ((1 - value) * -activity.label3.getHeight());
        // The top margin is minus label3's height times (1 - value): at 0, label3 sits fully above
        // its slot; at 1, the margin is 0.
        activity.label3.requestLayout();

        // circle2 stays square, with circle2Height used for both sides; at value 1 it is 48.8% of
        // that, at 0.5 it is 74.4%.
        activity.circle2.getLayoutParams().height =
                (int) ((1 - value * 0.512) * activity.circle2Height);
        activity.circle2.getLayoutParams().width =
                (int) ((1 - value * 0.512) * activity.circle2Height);
        activity.circle2.requestLayout();
    }
}
