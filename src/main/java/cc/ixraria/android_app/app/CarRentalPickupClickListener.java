/*
 * Click handler that opens the activity's map at a car rental's pickup place. It fills a PointInfo
 * with the rental's icon, the pickup address, coordinates and name, and the current
 * sub-itinerary's resource URI.
 */
package cc.ixraria.android_app.app;

import android.view.View;

import cc.ixraria.android_app.app.json.Itinerary;
import cc.ixraria.android_app.app.json.Point;

class CarRentalPickupClickListener implements View.OnClickListener {
    final EventDetailActivity activity;
    final Itinerary.CarRental rental;

    CarRentalPickupClickListener(EventDetailActivity activity, Itinerary.CarRental rental) {
        this.activity = activity;
        this.rental = rental;
    }

    @Override
    public void onClick(View v) {
        ItineraryMapFragment.PointInfo p = new ItineraryMapFragment.PointInfo();
        p.icon = rental.getLocationIcon();
        p.address = rental.pickup.address;
        // If either coordinate is null, the click ends before openMap. Longitude is tested first
        // here, but latitude goes first to Point.create.
        if (rental.pickup.longitude == null || rental.pickup.latitude == null)
            return;
        p.latLng = Point.create(rental.pickup.latitude.doubleValue(), rental.pickup.longitude.doubleValue());
        p.resource_uri = activity.subItinerary.resource_uri;
        p.location = rental.pickup.name;
        activity.openMap(p);
    }
}
