/*
 * Runnable that scrolls the activity's station scroller to its far right end. TrainProgressUpdater
 * posts it once a trip has ended.
 */
package cc.ixraria.android_app.app;

import android.view.View;

class ScrollToBottomRunnable implements Runnable {
    final TrainProgressUpdater updater;

    ScrollToBottomRunnable(TrainProgressUpdater updater) {
        this.updater = updater;
    }

    @Override
    public void run() {
        updater.holder.activity.stationScroller.fullScroll(View.FOCUS_RIGHT);
    }
}
