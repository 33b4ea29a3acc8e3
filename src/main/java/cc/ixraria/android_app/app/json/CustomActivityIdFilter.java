package cc.ixraria.android_app.app.json;

import com.b.a.a.t;

class CustomActivityIdFilter implements t<Itinerary.CustomActivity> {
    final Itinerary itinerary;
    final Itinerary.SubItinerary subItinerary;

    CustomActivityIdFilter(Itinerary itinerary, Itinerary.SubItinerary subItinerary) {
        this.itinerary = itinerary;
        this.subItinerary = subItinerary;
    }

    @Override
    public boolean a(Itinerary.CustomActivity customActivity) {
        // True for every custom activity except the one with the sub-itinerary's id.
        return customActivity.id != subItinerary.id;
    }
}
