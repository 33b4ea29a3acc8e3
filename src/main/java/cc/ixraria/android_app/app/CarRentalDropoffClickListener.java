/*
 * Click handler that opens the activity's map at a car rental's drop-off place. It fills a
 * PointInfo with the rental's icon, the drop-off address, coordinates and name, and the current
 * sub-itinerary's resource URI.
 */
package cc.ixraria.android_app.app;

import android.view.View;

import cc.ixraria.android_app.app.json.Itinerary;
import cc.ixraria.android_app.app.json.Point;

class CarRentalDropoffClickListener implements View.OnClickListener {
    final EventDetailActivity activity;
    final Itinerary.CarRental rental;

    CarRentalDropoffClickListener(EventDetailActivity activity, Itinerary.CarRental rental) {
        this.activity = activity;
        this.rental = rental;
    }

    @Override
    public void onClick(View v) {
        ItineraryMapFragment.PointInfo p = new ItineraryMapFragment.PointInfo();
        p.icon = rental.getLocationIcon();
        p.address = rental.dropoff.address;
        // If either coordinate is null, the click ends without opening a map. Longitude is tested
        // first here, but latitude is passed first below.
        if (rental.dropoff.longitude == null || rental.dropoff.latitude == null)
            return;
        p.latLng = Point.create(rental.dropoff.latitude.doubleValue(), rental.dropoff.longitude.doubleValue());
        p.resource_uri = activity.subItinerary.resource_uri;
        p.location = rental.dropoff.name;
        activity.openMap(p);
    }
}
