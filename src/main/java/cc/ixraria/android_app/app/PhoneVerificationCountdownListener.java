package cc.ixraria.android_app.app;

class PhoneVerificationCountdownListener implements com.c.a.ad.b_2 {
    final PhoneNumberVerificationActivity activity;

    PhoneVerificationCountdownListener(PhoneNumberVerificationActivity activity) {
        this.activity = activity;
    }

    public void a(com.c.a.ad animation) {
        // The animated value must be an Integer; resendFormat must take it as its one argument.
        int value = ((Integer) animation.l()).intValue();
        this.activity.form_verification_resend.setText(String.format(this.activity.resendFormat, value));
    }
}
