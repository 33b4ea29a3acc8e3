package cc.ixraria.android_app.app.json;

import com.google.common.base.Function;

class ExcludedItineraryIdKey implements Function<Itinerary, String> {
    final ItineraryList.Editor exclusions;

    ExcludedItineraryIdKey(ItineraryList.Editor exclusions) {
        this.exclusions = exclusions;
    }

    @Override
    public String apply(Itinerary itinerary) {
        // Key is the decimal id, e.g. id 7 gives "7".
        return String.valueOf(itinerary.id);
    }
}
