/*
 * Guava predicate that accepts every flight trip except the one whose id equals the given
 * sub-itinerary's id, so filtering a list with it drops that trip.
 */
package cc.ixraria.android_app.app.json;

import com.google.common.base.Predicate;

class FlightTripIdFilter implements Predicate<Itinerary.FlightTrip> {
    final Itinerary itinerary;
    final Itinerary.SubItinerary subItinerary;

    FlightTripIdFilter(Itinerary itinerary, Itinerary.SubItinerary subItinerary) {
        this.itinerary = itinerary;
        this.subItinerary = subItinerary;
    }

    @Override
    public boolean apply(Itinerary.FlightTrip flightTrip) {
        return flightTrip.id != subItinerary.id;
    }
}
