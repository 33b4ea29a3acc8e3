/*
 * Runnable that draws the given station list through the task's showTrainline, then hands the
 * task's animation to the activity as its pendingRunnable.
 */
package cc.ixraria.android_app.app;

import cc.ixraria.android_app.app.json.TrainlineStationList;

class TrainlineLoadRunnable implements Runnable {
    final EventDetailActivity.TrainlineLoadTask holder;
    final EventDetailActivity activity;
    final TrainlineStationList stations;

    TrainlineLoadRunnable(EventDetailActivity.TrainlineLoadTask holder, EventDetailActivity activity, TrainlineStationList stations) {
        this.holder = holder;
        this.activity = activity;
        this.stations = stations;
    }

    @Override
    public void run() {
        holder.showTrainline(stations);
        holder.activity.pendingRunnable = holder.animation;
    }
}
