/*
 * Lets a banner tap on SplashActivity leave the splash at once by running SplashDelayedTask
 * directly on the UI thread.
 */
package cc.ixraria.android_app.app;

import android.view.View;

/**
 * A tap on the bottom banner skips the rest of the wait.
 */
class SplashClickListener implements View.OnClickListener {
    final SplashActivity activity;

    SplashClickListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The finishOnResume check in the task makes whichever run comes second return without
        // starting IntroActivity again.
        new SplashDelayedTask(activity).run();
    }
}
