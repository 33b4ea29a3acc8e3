/*
 * When the resend countdown animation ends, restores the resend label to the main theme colour and
 * the fixed resend text; start, cancel and repeat events do nothing.
 */
package cc.ixraria.android_app.app;

class PhoneVerificationResendListener implements com.nineoldandroids.animation.Animator.AnimatorListener {
    final PhoneNumberVerificationActivity activity;

    PhoneVerificationResendListener(PhoneNumberVerificationActivity activity) {
        this.activity = activity;
    }

    /**
     * This library calls onAnimationEnd after onAnimationCancel as well, so a cancelled countdown
     * still resets the label.
     */
    public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
        this.activity.form_verification_resend.setTextColor(this.activity.mainThemeColor);
        this.activity.form_verification_resend.setText(R.string.form_verification_resend);
    }

    public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {
    }

    /**
     * Nothing happens on cancel itself; the label reset comes from onAnimationEnd.
     */
    public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {
    }

    public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {
    }
}
