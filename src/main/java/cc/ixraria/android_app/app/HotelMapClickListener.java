/*
 * Click handler that opens the activity's map at the hotel of the sub-itinerary the activity
 * currently shows. It casts that sub-itinerary to HotelStay to read the hotel's address,
 * coordinates and name, and takes the icon and resource URI from the same object.
 */
package cc.ixraria.android_app.app;

import android.view.View;

import cc.ixraria.android_app.app.json.Itinerary;
import cc.ixraria.android_app.app.json.Point;

class HotelMapClickListener implements View.OnClickListener {
    final EventDetailActivity activity;

    HotelMapClickListener(EventDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        ItineraryMapFragment.PointInfo p = new ItineraryMapFragment.PointInfo();
        p.icon = activity.subItinerary.getLocationIcon();
        // The cast requires the current sub-itinerary to be a HotelStay; any other type throws
        // ClassCastException here.
        p.address = ((Itinerary.HotelStay) activity.subItinerary).hotel_name.hotel_addr;
        // If either coordinate is null, the click ends before openMap.
        if (((Itinerary.HotelStay) activity.subItinerary).hotel_name.hotel_lng == null || ((Itinerary.HotelStay) activity.subItinerary).hotel_name.hotel_lat == null)
            return;
        p.latLng = Point.create(((Itinerary.HotelStay) activity.subItinerary).hotel_name.hotel_lat.doubleValue(), ((Itinerary.HotelStay) activity.subItinerary).hotel_name.hotel_lng.doubleValue());
        p.resource_uri = activity.subItinerary.resource_uri;
        p.location = ((Itinerary.HotelStay) activity.subItinerary).hotel_name.hotel_name;
        activity.openMap(p);
    }
}
