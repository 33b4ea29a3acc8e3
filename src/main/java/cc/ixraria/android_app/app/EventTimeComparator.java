/*
 * Orders events by their Date field, earliest first.
 */
package cc.ixraria.android_app.app;

import java.util.Comparator;

class EventTimeComparator implements Comparator<ItineraryDetailFragment.Event> {
    final ItineraryDetailFragment fragment;

    EventTimeComparator(ItineraryDetailFragment itineraryDetailFragment) {
        fragment = itineraryDetailFragment;
    }

    @Override
    public int compare(ItineraryDetailFragment.Event lhs, ItineraryDetailFragment.Event rhs) {
        // Both times must be non-null, or compareTo throws NullPointerException. Equal times
        // return 0, so a stable sort keeps them in their prior order.
        return lhs.time.compareTo(rhs.time);
    }
}
