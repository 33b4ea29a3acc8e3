/*
 * One listener serves all map-controller buttons and dispatches on the view id. It reads the
 * fragment's selectedPointInfo and selectedPlace at click time, not when created. It casts the
 * fragment's activity to ItineraryMapFragment.MapEventListener or SuperActivity, so the host
 * activity must implement both. Ids not listed here are ignored.
 */
package cc.ixraria.android_app.app;

import android.util.Log;
import android.view.View;

/**
 * Handles the buttons of the map controller.
 */
class ItineraryOSMClickListener implements View.OnClickListener {
    final ItineraryOSMFragment fragment;

    ItineraryOSMClickListener(ItineraryOSMFragment owner) {
        fragment = owner;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.map_event_search_neighbour:
                // The button is shown only while an itinerary point is selected.
                fragment.onPointInfoRequested(fragment.selectedPointInfo.latLng);
                break;
            case R.id.map_event_turn_to_list:
                fragment.pickNeighbourWithDefaults();
                break;
            // Needs selectedPointInfo to be set; with none, reading resource_uri throws
            // NullPointerException.
            case R.id.map_event_view_detail:
                ((ItineraryMapFragment.MapEventListener) fragment.getActivity()).onEventSelected(
                        fragment.selectedPointInfo.resource_uri
                );
                break;
            // Needs selectedPlace and its geometry; passes name, address and coordinates to the
            // activity as a custom place.
            case R.id.map_event_add_to_itinerary:
                ((ItineraryMapFragment.MapEventListener) fragment.getActivity()).onCustomPlaceSelected(
                        fragment.selectedPlace.name,
                        fragment.selectedPlace.formatted_address,
                        fragment.selectedPlace.geometry.location.lat,
                        fragment.selectedPlace.geometry.location.lng
                );
                break;
            // The braces limit lat, lng and name to this case.
            case R.id.map_event_open_in_map: {
                double lat, lng;
                String name;

                // A selected place takes priority over a selected point. With neither, only an
                // error is logged and no map app is opened.
                if (fragment.selectedPlace != null) {
                    lat = fragment.selectedPlace.geometry.location.lat;
                    lng = fragment.selectedPlace.geometry.location.lng;
                    name = fragment.selectedPlace.name;
                } else if (fragment.selectedPointInfo != null) {
                    lat = fragment.selectedPointInfo.latLng.lat;
                    lng = fragment.selectedPointInfo.latLng.lng;
                    name = fragment.selectedPointInfo.location;
                } else {
                    Log.e("ItineraryOSMMap", "go to map failed");
                    break;
                }

                ((SuperActivity) fragment.getActivity()).openInMapApp(lat, lng, name);
                break; }
        }
    }
}
