package cc.ixraria.android_app.app.json;

import com.b.a.a.o;

class ExcludedItineraryIdKey implements o<Itinerary, String> {
    final ItineraryList.Editor exclusions;

    ExcludedItineraryIdKey(ItineraryList.Editor exclusions) {
        this.exclusions = exclusions;
    }

    @Override
    public String a(Itinerary itinerary) {
        // Key is the decimal id, e.g. id 7 gives "7".
        return String.valueOf(itinerary.id);
    }
}
