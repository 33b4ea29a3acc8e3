/*
 * Receives map tap events for ItineraryOSMFragment and works directly on its selectedMarker and
 * controlView fields. A single tap always hides the controls, even when no marker is selected.
 */
package cc.ixraria.android_app.app;

import android.view.View;

import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.util.GeoPoint;

/**
 * A tap on empty map closes the open info window and hides the controls.
 */
class MapTapListener implements MapEventsReceiver {
    final ItineraryOSMFragment fragment;

    MapTapListener(ItineraryOSMFragment owner) {
        fragment = owner;
    }

    @Override
    public boolean singleTapConfirmedHelper(GeoPoint p) {
        if (fragment.selectedMarker != null)
            fragment.selectedMarker.closeInfoWindow();
        fragment.controlView.setVisibility(View.GONE);
        // Returning true consumes the tap, so it goes no further.
        return true;
    }

    @Override
    public boolean longPressHelper(GeoPoint p) {
        // Long presses are left unhandled.
        return false;
    }
}
