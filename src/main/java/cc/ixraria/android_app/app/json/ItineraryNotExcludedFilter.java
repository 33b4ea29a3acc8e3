/*
 * Guava predicate that keeps an itinerary unless the editor's deleted-id set contains its id, so
 * filtering hides pending deletions.
 */
package cc.ixraria.android_app.app.json;

import com.google.common.base.Predicate;

class ItineraryNotExcludedFilter implements Predicate<Itinerary> {
    final ItineraryList.Editor exclusions;

    ItineraryNotExcludedFilter(ItineraryList.Editor exclusions) {
        this.exclusions = exclusions;
    }

    @Override
    public boolean apply(Itinerary itinerary) {
        return !exclusions.deletedIds.contains(itinerary.id);
    }
}
