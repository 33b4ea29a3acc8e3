/*
 * Runnable that smooth-scrolls the schedule list to the position captured at construction. It
 * reads the list from the fragment only when it runs.
 */
package cc.ixraria.android_app.app;

class ScrollToPositionRunnable implements Runnable {
    final int position;
    final ItineraryDetailFragment fragment;

    ScrollToPositionRunnable(ItineraryDetailFragment itineraryDetailFragment, int position) {
        this.fragment = itineraryDetailFragment;
        this.position = position;
    }

    @Override
    public void run() {
        fragment.schedule_list.smoothScrollToPosition(position);
    }
}
