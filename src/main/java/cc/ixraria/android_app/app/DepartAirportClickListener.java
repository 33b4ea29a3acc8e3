/*
 * Click handler that opens the activity's map on a flight's departure airport. It packs the
 * airport's address, coordinates and name, the trip's location icon and the current
 * sub-itinerary's resource URI into a PointInfo, then passes it to EventDetailActivity.openMap.
 */
package cc.ixraria.android_app.app;

import android.view.View;

import cc.ixraria.android_app.app.json.Itinerary;
import cc.ixraria.android_app.app.json.Point;

class DepartAirportClickListener implements View.OnClickListener {
    final EventDetailActivity activity;
    final Itinerary.FlightTrip trip;

    DepartAirportClickListener(EventDetailActivity activity, Itinerary.FlightTrip trip) {
        this.activity = activity;
        this.trip = trip;
    }

    @Override
    public void onClick(View v) {
        ItineraryMapFragment.PointInfo p = new ItineraryMapFragment.PointInfo();
        p.icon = trip.getLocationIcon();
        p.address = trip.depart_airport.airport_addr;
        // Returns before openMap when either coordinate is null.
        if (trip.depart_airport.airport_lat == null || trip.depart_airport.airport_lng == null)
            return;
        // Point.create takes latitude first, then longitude.
        p.latLng = Point.create(trip.depart_airport.airport_lat.doubleValue(), trip.depart_airport.airport_lng.doubleValue());
        // The URI comes from the sub-itinerary the activity currently shows, not from trip.
        p.resource_uri = activity.subItinerary.resource_uri;
        p.location = trip.depart_airport.airport_name;
        activity.openMap(p);
    }
}
