/*
 * Sorts itineraries by start date, ascending, and breaks ties by end date.
 */
package cc.ixraria.android_app.app;

import cc.ixraria.android_app.app.json.Itinerary;

import java.util.Comparator;

final class ItineraryDateComparator implements Comparator {

	@Override
	public int compare(Object lhs, Object rhs) {
		return compareByDate((Itinerary) lhs, (Itinerary) rhs);
	}

	public int compareByDate(Itinerary lhs, Itinerary rhs) {
		int result = lhs.start_date.compareTo(rhs.start_date);
		// For example, two trips starting on the same day and ending on the 3rd and the 5th sort
		// in that order.
		if (result == 0)
			result = lhs.end_date.compareTo(rhs.end_date);
		return result;
	}
}
