/*
 * Easing curve for an animation tied to EventDetailActivity's train-line loading. It maps elapsed
 * time 0..1 to progress 0..1.
 */
package cc.ixraria.android_app.app;

import android.view.animation.Interpolator;

class QuinticInterpolator implements Interpolator {
    final EventDetailActivity.TrainlineLoadTask holder;

    QuinticInterpolator(EventDetailActivity.TrainlineLoadTask holder) {
        this.holder = holder;
    }

    @Override
    public float getInterpolation(float input) {
        // Acceleration for the first half, deceleration for the second half
        float t = input * 2, a = 0.5f;
        if (input < 0.5f)
            return t * (a * t * t * t * t);
        // Both halves meet at 0.5 for input 0.5. For example, 0.25 gives 0.0156 and 0.75 gives u =
        // -0.5 and 0.984.
        float u = (input - 0.5f) * 2 - 1;
        // u runs over -1..0, giving 0.5·u^5 + 1, which rises from 0.5 to 1.
        return u * (a * u * u * u * u) + 1;
    }
}
