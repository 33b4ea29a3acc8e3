/*
 * Orders itineraries chronologically by start date, using end date only to break ties.
 */
package cc.ixraria.android_app.app.json;

import java.util.Comparator;

final class ItineraryDateComparator implements Comparator {
    @Override
    public int compare(Object lhs, Object rhs) {
        return compareItineraries((Itinerary) lhs, (Itinerary) rhs);
    }

    public int compareItineraries(Itinerary lhs, Itinerary rhs) {
        // Example: two itineraries both starting on the same day compare by end date, so the one
        // ending first sorts first.
        return com.google.common.collect.ComparisonChain.start().compare(lhs.start_date, rhs.start_date).compare(lhs.end_date, rhs.end_date).result();
    }
}
