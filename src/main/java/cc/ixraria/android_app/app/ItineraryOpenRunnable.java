package cc.ixraria.android_app.app;

class ItineraryOpenRunnable implements Runnable {
    final ItineraryDetailFragment.BulkDeleteTask fragment;

    ItineraryOpenRunnable(ItineraryDetailFragment.BulkDeleteTask bulkDeleteTask) {
        fragment = bulkDeleteTask;
    }

    @Override
    public void run() {
        // Saves the itinerary the fragment holds when this runs, not when it was created.
        IxrariaApp.instance.saveItinerary(fragment.fragment.itinerary);
    }
}
