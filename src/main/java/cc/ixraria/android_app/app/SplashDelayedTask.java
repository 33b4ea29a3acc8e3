/*
 * Moves from SplashActivity to IntroActivity with a fade. The shared finishOnResume flag both
 * marks that the move has happened and tells the splash to close later, so the move runs at most
 * once per splash.
 */
package cc.ixraria.android_app.app;

import android.content.Intent;

/**
 * Leaves the splash for the launcher, IntroActivity, which routes on to the main screen or the
 * login. The splash stays beneath it and closes when it is shown again (finishOnResume).
 */
class SplashDelayedTask implements Runnable {
    final SplashActivity activity;

    SplashDelayedTask(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // A tap on the banner may have left already.
        if (activity.finishOnResume)
            return;
        // Set before the activity starts, so a second run, even one queued right behind this one,
        // sees the flag and stops.
        activity.finishOnResume = true;
        activity.startActivity(new Intent(activity, IntroActivity.class));
        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }
}
