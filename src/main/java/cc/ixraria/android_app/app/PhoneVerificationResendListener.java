package cc.ixraria.android_app.app;

class PhoneVerificationResendListener implements com.c.a.a_2.a_3 {
    final PhoneNumberVerificationActivity activity;

    PhoneVerificationResendListener(PhoneNumberVerificationActivity activity) {
        this.activity = activity;
    }

    /**
     * Puts back the resend label and theme color that the countdown text replaced; the other three
     * callbacks do nothing.
     */
    public void b(com.c.a.a_2 animation) {
        this.activity.form_verification_resend.setTextColor(this.activity.mainThemeColor);
        this.activity.form_verification_resend.setText(R.string.form_verification_resend);
    }

    public void a(com.c.a.a_2 animation) {
    }

    public void c(com.c.a.a_2 animation) {
    }

    public void d(com.c.a.a_2 animation) {
    }
}
