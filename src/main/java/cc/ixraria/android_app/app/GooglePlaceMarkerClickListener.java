/*
 * Ties one osmdroid search-result marker to its GooglePlace, so that a tap hands both to
 * ItineraryOSMFragment.selectPlaceMarker.
 */
package cc.ixraria.android_app.app;

import cc.ixraria.android_app.app.json.GooglePlace;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

/**
 * Selects the tapped search-result marker and its place.
 */
class GooglePlaceMarkerClickListener implements Marker.OnMarkerClickListener {
    final ItineraryOSMFragment fragment;
    final Marker marker;
    final GooglePlace place;

    GooglePlaceMarkerClickListener(ItineraryOSMFragment fragment, Marker marker, GooglePlace place) {
        this.fragment = fragment;
        this.marker = marker;
        this.place = place;
    }

    @Override
    public boolean onMarkerClick(Marker clicked, MapView mapView) {
        // Passes the marker stored at construction, not the clicked argument, so this listener
        // belongs on that same marker.
        fragment.selectPlaceMarker(marker, place);
        // Always true, so the tap counts as handled.
        return true;
    }
}
