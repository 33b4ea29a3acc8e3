/*
 * Persists the activity's current itinerary through the application singleton's saveItinerary when
 * run.
 */
package cc.ixraria.android_app.app;

class CostRefreshRunnable implements Runnable {
    final ItineraryCostActivity activity;

    CostRefreshRunnable(ItineraryCostActivity owner) {
        activity = owner;
    }

    @Override
    public void run() {
        IxrariaApp.instance.saveItinerary(activity.itinerary);
    }
}
