/*
 * Guava predicate that accepts every hotel stay except the one whose id equals the given stay's
 * id, so filtering a list with it drops that stay.
 */
package cc.ixraria.android_app.app.json;

import com.google.common.base.Predicate;

class HotelStayIdFilter implements Predicate<Itinerary.HotelStay> {
    final Itinerary itinerary;
    final Itinerary.SubItinerary subItinerary;

    HotelStayIdFilter(Itinerary itinerary, Itinerary.SubItinerary stay) {
        this.itinerary = itinerary;
        this.subItinerary = stay;
    }

    @Override
    public boolean apply(Itinerary.HotelStay hotelStay) {
        return hotelStay.id != subItinerary.id;
    }
}
