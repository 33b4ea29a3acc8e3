/*
 * Handles a dialog's negative button by cancelling the activity's current task with interruption
 * allowed and clearing the reference; with no task set it does nothing.
 */
package cc.ixraria.android_app.app;

class CancelTaskListener extends com.afollestad.materialdialogs.MaterialDialog.ButtonCallback {

    final SuperActivity activity;

    CancelTaskListener(SuperActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onNegative(com.afollestad.materialdialogs.MaterialDialog dialog) {
        if (activity.currentTask != null) {
            activity.currentTask.cancel(true);
            activity.currentTask = null;
        }
    }
}
