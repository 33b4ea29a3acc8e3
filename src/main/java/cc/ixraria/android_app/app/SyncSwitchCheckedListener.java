/*
 * Reacts to the account sync switch: turning it on runs EnableSyncTask with the user's email and
 * the fragment's API key behind a progress dialog, and turning it off runs the fragment's
 * DisableSyncTask.
 */
package cc.ixraria.android_app.app;

import android.widget.CompoundButton;

import cc.ixraria.android_app.app.task.AccountSyncTask;

class SyncSwitchCheckedListener implements CompoundButton.OnCheckedChangeListener {

    final SettingsFragment fragment;
    final String email;

    SyncSwitchCheckedListener(SettingsFragment fragment, String email) {
        this.fragment = fragment;
        this.email = email;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            SuperActivity activity = (SuperActivity) fragment.getActivity();
            AccountSyncTask task = new EnableSyncTask(this, activity, email, fragment.apiKey, activity);
            // The dialog is shown with the task before the task starts; EnableSyncTask dismisses
            // it when it completes.
            activity.showProgressDialog(task);
            task.execute();
        } else {
            new SettingsFragment.DisableSyncTask((SuperActivity) fragment.getActivity()).execute();
        }
    }
}
