/*
 * Per-frame hook for FadingSwitchLayout. The animator must produce Integer values, as from ofInt,
 * or the cast fails; each frame sets the layout's offset and redraws it.
 */
package cc.ixraria.android_app.app.view;

import com.nineoldandroids.animation.ValueAnimator;

/**
 * Stores the animated Integer as the layout's offset and redraws it.
 */
class FadingSwitchOffsetListener implements ValueAnimator.AnimatorUpdateListener {
    final FadingSwitchLayout layout;

    FadingSwitchOffsetListener(FadingSwitchLayout layout) {
        this.layout = layout;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        layout.offset = (Integer) animation.getAnimatedValue();
        layout.invalidate();
    }
}
