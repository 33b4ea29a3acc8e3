package cc.ixraria.android_app.app.json;

import com.b.a.a.t;

class TrainTripIdFilter implements t<Itinerary.TrainTrip> {
    final Itinerary itinerary;
    final Itinerary.SubItinerary subItinerary;

    TrainTripIdFilter(Itinerary itinerary, Itinerary.SubItinerary subItinerary) {
        this.itinerary = itinerary;
        this.subItinerary = subItinerary;
    }

    @Override
    public boolean a(Itinerary.TrainTrip trainTrip) {
        // True for every train trip except the one with the sub-itinerary's id.
        return trainTrip.id != subItinerary.id;
    }
}
