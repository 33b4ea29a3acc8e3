/*
 * Runnable that saves the itinerary held by the reminder task's activity through the app-wide
 * IxrariaApp instance.
 */
package cc.ixraria.android_app.app;

class DeferredSaveRunnable implements Runnable {
    final EventDetailActivity.ReminderUpdateTask task;

    DeferredSaveRunnable(EventDetailActivity.ReminderUpdateTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        IxrariaApp.instance.saveItinerary(task.activity.itinerary);
    }
}
