/*
 * Guava predicate that accepts every car rental except the one whose id equals the given
 * sub-itinerary's id, so filtering a list with it drops that entry.
 */
package cc.ixraria.android_app.app.json;

import com.google.common.base.Predicate;

class CarRentalIdFilter implements Predicate<Itinerary.CarRental> {
    final Itinerary itinerary;
    final Itinerary.SubItinerary subItinerary;

    CarRentalIdFilter(Itinerary itinerary, Itinerary.SubItinerary subItinerary) {
        this.itinerary = itinerary;
        this.subItinerary = subItinerary;
    }

    @Override
    public boolean apply(Itinerary.CarRental carRental) {
        return carRental.id != subItinerary.id;
    }
}
