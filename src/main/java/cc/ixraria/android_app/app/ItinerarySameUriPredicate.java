/*
 * Matches sub-itineraries whose resource_uri equals the given one. equals is called on the
 * sub-itinerary's value, so that value must be non-null.
 */
package cc.ixraria.android_app.app;

import cc.ixraria.android_app.app.json.Itinerary;

class ItinerarySameUriPredicate implements com.google.common.base.Predicate<Itinerary.SubItinerary> {
    final ItineraryCostActivity activity;
    final String resourceUri;

    ItinerarySameUriPredicate(ItineraryCostActivity owner, String resource_uri) {
        activity = owner;
        resourceUri = resource_uri;
    }

    @Override
    public boolean apply(Itinerary.SubItinerary subItinerary) {
        return subItinerary.resource_uri.equals(resourceUri);
    }
}
