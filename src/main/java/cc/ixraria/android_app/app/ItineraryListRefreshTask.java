/*
 * Wraps the fragment's itinerary-list loading task with the refresh spinner and shows a short
 * toast if loading fails.
 */
package cc.ixraria.android_app.app;

import android.widget.Toast;

import cc.ixraria.android_app.app.json.ItineraryList;

class ItineraryListRefreshTask extends ItineraryDetailFragment.LoadItinerariesTask {
    final ItineraryDetailFragment fragment;

    ItineraryListRefreshTask(ItineraryDetailFragment itineraryDetailFragment) {
        // The qualified superclass constructor call ties the inner superclass to this fragment.
        itineraryDetailFragment.super();
        fragment = itineraryDetailFragment;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // If the superclass setup cancelled the task, the spinner is not scheduled.
        if (isCancelled()) return;
        // showRefreshDelayed runs only while no itinerary is shown yet.
        if (fragment.itinerary == null) {
            fragment.showRefreshDelayed();
        }
    }

    @Override
    protected void onPostExecute(ItineraryList itineraryList) {
        super.onPostExecute(itineraryList);
        // The delayed spinner post is cancelled before the spinner is turned off, so a late post
        // cannot start it again.
        fragment.swipe_refresh.removeCallbacks(fragment.showRefresh);
        fragment.swipe_refresh.setRefreshing(false);
        if (error != null) {
            Toast.makeText(IxrariaApp.instance, R.string.load_failed, Toast.LENGTH_SHORT).show();
        }
    }
}
