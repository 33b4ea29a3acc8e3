/*
 * On each frame of a countdown animation, writes the current animated number into the resend label
 * through the activity's resendFormat.
 */
package cc.ixraria.android_app.app;

class PhoneVerificationCountdownListener implements com.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener {
    final PhoneNumberVerificationActivity activity;

    PhoneVerificationCountdownListener(PhoneNumberVerificationActivity activity) {
        this.activity = activity;
    }

    public void onAnimationUpdate(com.nineoldandroids.animation.ValueAnimator animation) {
        // The unboxing cast needs an animator built from int values; a float animator would throw
        // ClassCastException here.
        int value = (Integer) animation.getAnimatedValue();
        // String.format uses the default locale, and resendFormat must hold one placeholder that
        // takes an integer.
        this.activity.form_verification_resend.setText(String.format(this.activity.resendFormat, value));
    }
}
