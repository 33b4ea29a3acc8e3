/*
 * Guava predicate that matches only the itinerary whose id equals the id given at construction,
 * for example to locate one entry in a list.
 */
package cc.ixraria.android_app.app.json;

import com.google.common.base.Predicate;

class ItineraryIdMatcher implements Predicate<Itinerary> {
    final ItineraryList itineraryList;
    final int targetId;

    ItineraryIdMatcher(ItineraryList itineraryList, int id) {
        this.itineraryList = itineraryList;
        this.targetId = id;
    }

    @Override
    public boolean apply(Itinerary itinerary) {
        return itinerary.id == this.targetId;
    }
}
