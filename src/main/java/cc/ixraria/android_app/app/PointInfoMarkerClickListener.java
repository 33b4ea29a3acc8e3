/*
 * Click listener bound at creation to one marker and the PointInfo it shows.
 */
package cc.ixraria.android_app.app;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

/**
 * Selects the tapped itinerary-point marker.
 */
class PointInfoMarkerClickListener implements Marker.OnMarkerClickListener {
    final ItineraryOSMFragment fragment;
    final Marker marker;
    final ItineraryMapFragment.PointInfo info;

    PointInfoMarkerClickListener(ItineraryOSMFragment fragment, Marker marker, ItineraryMapFragment.PointInfo info) {
        this.fragment = fragment;
        this.marker = marker;
        this.info = info;
    }

    @Override
    public boolean onMarkerClick(Marker clicked, MapView mapView) {
        // Uses the marker and info captured at construction, not the clicked argument, so each
        // listener must belong to exactly one marker.
        fragment.selectInfoMarker(marker, info);
        // Always true, so the tap counts as handled.
        return true;
    }
}
