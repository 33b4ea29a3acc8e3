/*
 * Adds spinner handling to the fragment's itinerary-list refresh task: a delayed spinner is
 * scheduled before loading, and afterwards the pending post is cancelled and the spinner stopped.
 */
package cc.ixraria.android_app.app;

import android.widget.Toast;

import cc.ixraria.android_app.app.json.ItineraryList;

class ItineraryListLoadTask extends ItineraryDetailFragment.RefreshItineraryListTask {

    final ItineraryDetailFragment fragment;

    ItineraryListLoadTask(ItineraryDetailFragment itineraryDetailFragment) {
        // The qualified super call binds the inner superclass to this fragment instance.
        itineraryDetailFragment.super();
        fragment = itineraryDetailFragment;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Unlike ItineraryListRefreshTask, this schedules the spinner every time, even when an
        // itinerary is already shown.
        fragment.showRefreshDelayed();
    }

    @Override
    protected void onPostExecute(ItineraryList itineraryList) {
        super.onPostExecute(itineraryList);
        // The spinner stops whether or not the load failed. A failure, held in error, also
        // shows a short toast.
        fragment.swipe_refresh.removeCallbacks(fragment.showRefresh);
        fragment.swipe_refresh.setRefreshing(false);
        if (error != null) {
            Toast.makeText(IxrariaApp.instance, R.string.load_failed, Toast.LENGTH_SHORT).show();
        }
    }
}
