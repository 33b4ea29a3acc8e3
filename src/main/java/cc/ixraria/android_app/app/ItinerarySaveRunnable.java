/*
 * Wraps a BulkDeleteTask in a Runnable. When run, it writes the fragment's itinerary to the disk
 * cache and reschedules its reminders through IxrariaApp.saveItinerary.
 */
package cc.ixraria.android_app.app;

class ItinerarySaveRunnable implements Runnable {
    final ItineraryDetailFragment.BulkDeleteTask task;

    ItinerarySaveRunnable(ItineraryDetailFragment.BulkDeleteTask bulkDeleteTask) {
        task = bulkDeleteTask;
    }

    @Override
    public void run() {
        // Saves the itinerary the fragment holds when this runs, not when it was created.
        IxrariaApp.instance.saveItinerary(task.fragment.itinerary);
    }
}
