/*
 * Guava predicate that matches the sub-itinerary whose resource_uri equals the activity's. Because
 * equals is called on the sub-itinerary's URI, a null URI there throws NullPointerException.
 */
package cc.ixraria.android_app.app;

import cc.ixraria.android_app.app.json.Itinerary;

class ItineraryUriFilter implements com.google.common.base.Predicate<Itinerary.SubItinerary> {
    final EventDetailActivity activity;

    ItineraryUriFilter(EventDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean apply(Itinerary.SubItinerary subItinerary) {
        return subItinerary.resource_uri.equals(activity.resource_uri);
    }
}
