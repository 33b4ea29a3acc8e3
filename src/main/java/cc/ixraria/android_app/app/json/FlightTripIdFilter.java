package cc.ixraria.android_app.app.json;

import com.b.a.a.t;

class FlightTripIdFilter implements t<Itinerary.FlightTrip> {
    final Itinerary itinerary;
    final Itinerary.SubItinerary subItinerary;

    FlightTripIdFilter(Itinerary itinerary, Itinerary.SubItinerary subItinerary) {
        this.itinerary = itinerary;
        this.subItinerary = subItinerary;
    }

    @Override
    public boolean a(Itinerary.FlightTrip flightTrip) {
        // True for every flight trip except the one with the sub-itinerary's id.
        return flightTrip.id != subItinerary.id;
    }
}
