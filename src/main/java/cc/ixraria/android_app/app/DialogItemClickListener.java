/*
 * Single-choice list callback that starts a new ReminderUpdateTask on the activity, using the
 * index of the chosen item.
 */
package cc.ixraria.android_app.app;

import android.view.View;

class DialogItemClickListener implements com.afollestad.materialdialogs.MaterialDialog.ListCallbackSingleChoice {
    final EventDetailActivity activity;

    DialogItemClickListener(EventDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onSelection(com.afollestad.materialdialogs.MaterialDialog dialog, View view, int which, CharSequence text) {
        activity.new ReminderUpdateTask(which).execute();
        // Returning true tells the dialog to accept the choice.
        return true;
    }
}
