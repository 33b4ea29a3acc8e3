/*
 * Guava predicate that picks the sub-itinerary whose resource_uri equals the EventNoteActivity's.
 * Because equals is called on the sub-itinerary's URI, that URI must not be null.
 */
package cc.ixraria.android_app.app;

import cc.ixraria.android_app.app.json.Itinerary;

class NoteUriFilter implements com.google.common.base.Predicate<Itinerary.SubItinerary> {
    final EventNoteActivity activity;

    NoteUriFilter(EventNoteActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean apply(Itinerary.SubItinerary subItinerary) {
        return subItinerary.resource_uri.equals(activity.resource_uri);
    }
}
