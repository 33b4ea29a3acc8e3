/*
 * Single-choice callback for a reminder dialog in NotificationSettingsActivity. It passes the
 * chosen index and the row to the activity's RemainderUpdateTask.
 */
package cc.ixraria.android_app.app;

import android.view.View;

/**
 * The chosen index is the reminder lead time in hours (0 = none); the row tells which reminder.
 */
class RemainderChoiceCallback implements com.afollestad.materialdialogs.MaterialDialog.ListCallbackSingleChoice {

    final NotificationSettingsActivity activity;
    final View view;

    RemainderChoiceCallback(NotificationSettingsActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public boolean onSelection(com.afollestad.materialdialogs.MaterialDialog dialog, View itemView, int which, CharSequence text) {
        activity.new RemainderUpdateTask(which, view).execute();
        // Returning true lets the dialog accept the choice; the update itself runs in the task.
        return true;
    }
}
