/*
 * Click handler that opens the activity's map at a custom activity's place. It fills a PointInfo
 * with the activity's icon, address and coordinates, the place name, and the resource URI of the
 * sub-itinerary currently shown, then passes it to openMap.
 */
package cc.ixraria.android_app.app;

import android.view.View;

import cc.ixraria.android_app.app.json.Itinerary;
import cc.ixraria.android_app.app.json.Point;

class CustomActivityMapClickListener implements View.OnClickListener {
    final EventDetailActivity activity;
    final Itinerary.CustomActivity customActivity;

    CustomActivityMapClickListener(EventDetailActivity activity, Itinerary.CustomActivity customActivity) {
        this.activity = activity;
        this.customActivity = customActivity;
    }

    @Override
    public void onClick(View v) {
        ItineraryMapFragment.PointInfo p = new ItineraryMapFragment.PointInfo();
        p.icon = customActivity.getLocationIcon();
        p.address = customActivity.activity_address;
        // Returns before openMap when either coordinate is null. Latitude is passed first, as in
        // the airport and hotel listeners.
        if (customActivity.activity_lat == null || customActivity.activity_lng == null)
            return;
        p.latLng = Point.create(customActivity.activity_lat.doubleValue(), customActivity.activity_lng.doubleValue());
        // The URI is read from the activity's current sub-itinerary, not from customActivity.
        p.resource_uri = activity.subItinerary.resource_uri;
        // activity_place, not activity_address, becomes the point's location name.
        p.location = customActivity.activity_place;
        activity.openMap(p);
    }
}
