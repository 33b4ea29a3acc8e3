/*
 * Guava predicate that keeps every custom activity except the one sharing the given
 * sub-itinerary's id; applying it as a filter leaves the list without that activity.
 */
package cc.ixraria.android_app.app.json;

import com.google.common.base.Predicate;

class CustomActivityIdFilter implements Predicate<Itinerary.CustomActivity> {
    final Itinerary itinerary;
    final Itinerary.SubItinerary subItinerary;

    CustomActivityIdFilter(Itinerary itinerary, Itinerary.SubItinerary subItinerary) {
        this.itinerary = itinerary;
        this.subItinerary = subItinerary;
    }

    @Override
    public boolean apply(Itinerary.CustomActivity customActivity) {
        return customActivity.id != subItinerary.id;
    }
}
