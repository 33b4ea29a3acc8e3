/*
 * Guava predicate that matches the sub-itinerary whose resource_uri equals the activity's
 * resource_uri. equals is called on the sub-itinerary's value, so that value must not be null.
 */
package cc.ixraria.android_app.app;

import cc.ixraria.android_app.app.json.Itinerary;

class TravellersUriFilter implements com.google.common.base.Predicate<Itinerary.SubItinerary> {
    final EventTravellersActivity activity;

    TravellersUriFilter(EventTravellersActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean apply(Itinerary.SubItinerary subItinerary) {
        return subItinerary.resource_uri.equals(activity.resource_uri);
    }
}
