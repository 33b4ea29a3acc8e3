/*
 * Moves the image of ScanSMSDialogFragment during a scan. width is fixed at construction, so the
 * sweep length does not follow later size changes.
 */
package cc.ixraria.android_app.app.dialog;

import com.nineoldandroids.animation.ValueAnimator;

/**
 * Sweeps the scanning image across its circle: the image content is moved right by width times
 * the animated fraction, while the circle background stays in place.
 */
class ScanAnimationListener implements ValueAnimator.AnimatorUpdateListener {

    final ScanSMSDialogFragment fragment;
    final float width;

    ScanAnimationListener(ScanSMSDialogFragment fragment, float width) {
        this.fragment = fragment;
        this.width = width;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        float value = (Float) animation.getAnimatedValue();
        // A negative scroll shifts content right: with width 200 and value 0.25 the image scrolls
        // to -50, which is 50 pixels to the right.
        fragment.imageView.scrollTo(-(int) (width * value), 0);
    }
}
