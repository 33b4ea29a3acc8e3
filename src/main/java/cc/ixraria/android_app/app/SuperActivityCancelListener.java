/*
 * When the activity's dialog is cancelled, calls cancel(true) on the current task and clears
 * currentTask. With no current task, the cancel does nothing.
 */
package cc.ixraria.android_app.app;

import android.content.DialogInterface;

class SuperActivityCancelListener implements DialogInterface.OnCancelListener {

    final SuperActivity activity;

    SuperActivityCancelListener(SuperActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        if (activity.currentTask != null) {
            activity.currentTask.cancel(true);
            // After clearing, a second cancel skips the block instead of cancelling the same task
            // again.
            activity.currentTask = null;
        }
    }
}
