/*
 * Polling job that keeps trying to fill a verification code into PhoneNumberVerificationActivity,
 * scheduled on the activity's handler. Nothing here starts the first run; the activity posts it.
 */
package cc.ixraria.android_app.app;

class PhoneVerificationAutoFillRunnable implements Runnable {
    final PhoneNumberVerificationActivity activity;

    PhoneVerificationAutoFillRunnable(PhoneNumberVerificationActivity activity) {
        this.activity = activity;
    }

    public void run() {
        // Retry every second until the activity reports success
        if (!this.activity.autoFillCode()) {
            // Re-posts this same instance; polling stops only once autoFillCode returns true.
            this.activity.handler.postDelayed(this, 1000);
        }
    }
}
