/*
 * Runnable that switches on the fragment's swipe-refresh spinner when it runs, and does nothing
 * else.
 */
package cc.ixraria.android_app.app;

class ShowRefreshRunnable implements Runnable {
    final ItineraryDetailFragment fragment;

    ShowRefreshRunnable(ItineraryDetailFragment itineraryDetailFragment) {
        fragment = itineraryDetailFragment;
    }

    @Override
    public void run() {
        fragment.swipe_refresh.setRefreshing(true);
    }
}
