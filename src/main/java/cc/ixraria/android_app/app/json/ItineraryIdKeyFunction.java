/*
 * Guava function that keys an itinerary by its id rendered as a decimal string, such as id 42
 * giving "42".
 */
package cc.ixraria.android_app.app.json;

import com.google.common.base.Function;

class ItineraryIdKeyFunction implements Function<Itinerary, String> {
    final ItineraryList itineraryList;

    ItineraryIdKeyFunction(ItineraryList itineraryList) {
        this.itineraryList = itineraryList;
    }

    @Override
    public String apply(Itinerary itinerary) {
        return String.valueOf(itinerary.id);
    }
}
