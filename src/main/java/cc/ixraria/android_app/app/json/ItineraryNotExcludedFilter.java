package cc.ixraria.android_app.app.json;

import com.b.a.a.t;

class ItineraryNotExcludedFilter implements t<Itinerary> {
    final ItineraryList.Editor exclusions;

    ItineraryNotExcludedFilter(ItineraryList.Editor exclusions) {
        this.exclusions = exclusions;
    }

    @Override
    public boolean a(Itinerary itinerary) {
        // True for itineraries whose id is not in the editor's deletedIds.
        return !exclusions.deletedIds.contains(itinerary.id);
    }
}
