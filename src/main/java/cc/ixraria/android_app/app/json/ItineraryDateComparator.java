package cc.ixraria.android_app.app.json;

import java.util.Comparator;

final class ItineraryDateComparator implements Comparator {
    @Override
    public int compare(Object lhs, Object rhs) {
        // Both arguments must be Itinerary, or the casts throw ClassCastException.
        return compareItineraries((Itinerary) lhs, (Itinerary) rhs);
    }

    public int compareItineraries(Itinerary lhs, Itinerary rhs) {
        return com.b.a.b.f.a().a(lhs.start_date, rhs.start_date).a(lhs.end_date, rhs.end_date).b();
    }
}
