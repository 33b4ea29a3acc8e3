/*
 * Guava Function that keys each itinerary by its id as a string. Two itineraries with the same id
 * share a key.
 */
package cc.ixraria.android_app.app.json;

import com.google.common.base.Function;

class EditorItineraryIdKey implements Function<Itinerary, String> {
    final ItineraryList.Editor editor;

    EditorItineraryIdKey(ItineraryList.Editor editor) {
        this.editor = editor;
    }

    @Override
    public String apply(Itinerary itinerary) {
        // Key is the decimal id, e.g. id 7 gives "7".
        return String.valueOf(itinerary.id);
    }
}
