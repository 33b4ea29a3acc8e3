/*
 * Guava predicate that accepts every train trip except the one whose id equals the given
 * sub-itinerary's id, so filtering a list with it drops that trip.
 */
package cc.ixraria.android_app.app.json;

import com.google.common.base.Predicate;

class TrainTripIdFilter implements Predicate<Itinerary.TrainTrip> {
    final Itinerary itinerary;
    final Itinerary.SubItinerary subItinerary;

    TrainTripIdFilter(Itinerary itinerary, Itinerary.SubItinerary subItinerary) {
        this.itinerary = itinerary;
        this.subItinerary = subItinerary;
    }

    @Override
    public boolean apply(Itinerary.TrainTrip trainTrip) {
        return trainTrip.id != subItinerary.id;
    }
}
