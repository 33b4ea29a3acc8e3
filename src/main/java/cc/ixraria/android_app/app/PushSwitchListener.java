/*
 * Acts on every toggle right away: the view change and the network task start together. Nothing
 * here moves the switch back if the task fails.
 */
package cc.ixraria.android_app.app;

import android.widget.CompoundButton;

import cc.ixraria.android_app.app.task.AccountSyncTask;

/**
 * The push switch of NotificationSettingsActivity. On: the reminder rows open and the device is
 * registered (AccountSyncTask stores enable_push=true once the server accepts it). Off: the rows
 * close and the device is removed as on the settings page (SettingsFragment.DisableSyncTask).
 */
class PushSwitchListener implements CompoundButton.OnCheckedChangeListener {

    final NotificationSettingsActivity activity;

    PushSwitchListener(NotificationSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            activity.showWithAnimation(activity.push_options);
            // The key and name are read from the activity at each change, not captured when the
            // listener is built.
            new AccountSyncTask(activity, activity.username, activity.apiKey).execute();
        } else {
            // DisableSyncTask opens its progress dialog as soon as it is constructed, before the
            // rows begin to hide.
            new SettingsFragment.DisableSyncTask(activity).execute();
            activity.hideWithAnimation(activity.push_options);
        }
    }
}
