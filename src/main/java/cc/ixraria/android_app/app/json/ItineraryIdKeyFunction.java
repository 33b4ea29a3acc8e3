package cc.ixraria.android_app.app.json;

import com.b.a.a.o;

class ItineraryIdKeyFunction implements o<Itinerary, String> {
    final ItineraryList itineraryList;

    ItineraryIdKeyFunction(ItineraryList itineraryList) {
        this.itineraryList = itineraryList;
    }

    @Override
    public String a(Itinerary itinerary) {
        // Key is the decimal id, e.g. id 42 gives "42".
        return String.valueOf(itinerary.id);
    }
}
