/*
 * Decides whether to leave the intro when run. If waitingForItineraries is already set, it opens
 * the main screen as a new task and closes the intro; otherwise it only sets readyToLaunch.
 */
package cc.ixraria.android_app.app;

import android.content.Intent;

class IntroNavigateRunnable implements Runnable {
    final IntroActivity activity;

    IntroNavigateRunnable(IntroActivity owner) {
        activity = owner;
    }

    @Override
    public void run() {
        if (activity.waitingForItineraries) {
            activity.startActivity(
                    new Intent(activity, MainActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            activity.finish();
            activity.overridePendingTransition(0, 0);
        } else {
            activity.readyToLaunch = true;
        }
    }
}
