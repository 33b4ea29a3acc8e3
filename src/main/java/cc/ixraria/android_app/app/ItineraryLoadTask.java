/*
 * Wraps the fragment's itinerary refresh task with spinner handling. On success, it shows the
 * loaded itinerary and opens any pending event.
 */
package cc.ixraria.android_app.app;

import cc.ixraria.android_app.app.json.Itinerary;

class ItineraryLoadTask extends ItineraryDetailFragment.RefreshItineraryTask {
    final ItineraryDetailFragment fragment;

    ItineraryLoadTask(ItineraryDetailFragment itineraryDetailFragment) {
        itineraryDetailFragment.super();
        fragment = itineraryDetailFragment;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The spinner is scheduled every time, whether or not an itinerary is already on screen.
        fragment.showRefreshDelayed();
    }

    @Override
    protected void onPostExecute(Itinerary itinerary) {
        super.onPostExecute(itinerary);
        fragment.swipe_refresh.removeCallbacks(fragment.showRefresh);
        fragment.swipe_refresh.setRefreshing(false);
        // On error the spinner still stops, but the screen keeps its current content.
        if (error == null) {
            fragment.showItinerary(itinerary);
            fragment.openPendingEvent();
        }
    }
}
