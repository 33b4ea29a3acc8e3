/*
 * Handles a choice in the train-destination list dialog: it logs an analytics event, then starts
 * an ArrivalUpdateTask on PickSMSActivity for the process result and the chosen station.
 */
package cc.ixraria.android_app.app;

import android.view.View;

import cc.ixraria.android_app.app.json.SmsProcessResult;

class TrainDestinationDialogCallback implements com.afollestad.materialdialogs.MaterialDialog.ListCallback {
    final PickSMSActivity.SmsProcessTask task;
    final SmsProcessResult result;
    final SmsProcessResult.Station[] stations;

    TrainDestinationDialogCallback(PickSMSActivity.SmsProcessTask task, SmsProcessResult result, SmsProcessResult.Station[] stations) {
        this.task = task;
        this.result = result;
        this.stations = stations;
    }

    public void onSelection(com.afollestad.materialdialogs.MaterialDialog dialog, View itemView, int which, CharSequence text) {
        // Logged once for each selection, before the task starts.
        com.umeng.analytics.MobclickAgent.onEvent(this.task.pickActivity, "PickTrainDestinationDialogClick");
        // which is the tapped item's position, so the dialog items must be listed in the same
        // order as stations for the right station to be chosen.
        this.task.pickActivity.new ArrivalUpdateTask(this.result, this.stations[which]).execute();
    }
}
