/*
 * Fetches one itinerary for the detail fragment and drives its refresh spinner. A delayed spinner
 * is armed before the fetch, and afterwards it is cancelled and stopped. On success, the itinerary
 * is shown and any pending event is opened.
 */
package cc.ixraria.android_app.app;

import android.content.Context;

import cc.ixraria.android_app.app.json.Itinerary;
import cc.ixraria.android_app.app.task.ItineraryFetchTask;

class ItineraryDownloadTask extends ItineraryFetchTask {
    final ItineraryDetailFragment fragment;

    ItineraryDownloadTask(ItineraryDetailFragment itineraryDetailFragment, Context context, String username, String apiKey, String itineraryId, boolean forceRefresh) {
        super(context, username, apiKey, itineraryId, forceRefresh);
        fragment = itineraryDetailFragment;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // If the superclass setup cancelled the task, no spinner is scheduled.
        if (isCancelled()) return;
        // Calls showRefreshDelayed only while no itinerary is shown yet.
        if (fragment.itinerary == null) {
            fragment.showRefreshDelayed();
        }
    }

    @Override
    protected void onPostExecute(Itinerary itinerary) {
        super.onPostExecute(itinerary);
        // The delayed showRefresh post is removed before stopping, so a spinner scheduled but not
        // yet shown cannot appear after the load ends.
        fragment.swipe_refresh.removeCallbacks(fragment.showRefresh);
        fragment.swipe_refresh.setRefreshing(false);
        // On error the spinner still stops, and the screen keeps what it had.
        if (error == null) {
            fragment.showItinerary(itinerary);
            fragment.openPendingEvent();
        }
    }
}
