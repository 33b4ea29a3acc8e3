/*
 * Sync task run when the sync switch turns on; it closes the activity's progress dialog before
 * passing the result to the base task's completion.
 */
package cc.ixraria.android_app.app;

import android.app.Activity;

import cc.ixraria.android_app.app.task.AccountSyncTask;

class EnableSyncTask extends AccountSyncTask {

    final SyncSwitchCheckedListener outer;
    final SuperActivity activity;

    EnableSyncTask(SyncSwitchCheckedListener outer, Activity activity,
            String username, String apiKey, SuperActivity superActivity) {
        // The same activity arrives twice: as the plain Activity the base class needs and as the
        // SuperActivity whose dialog is dismissed.
        super(activity, username, apiKey);
        this.outer = outer;
        this.activity = superActivity;
    }

    @Override
    protected void onPostExecute(Void result) {
        finishUpdate(result);
    }

    protected void finishUpdate(Void result) {
        activity.dismissProgressDialog();
        super.onPostExecute(result);
    }
}
