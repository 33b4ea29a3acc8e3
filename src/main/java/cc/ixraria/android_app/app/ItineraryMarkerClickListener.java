/*
 * On a marker tap with showInfoOnSelect on, records the marker and opens its info window. It also
 * remembers the matching point or place and switches the controls to the marker's type.
 */
package cc.ixraria.android_app.app;

import android.util.Pair;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;

class ItineraryMarkerClickListener implements BaiduMap.OnMarkerClickListener {
    final ItineraryBaiduMapFragment fragment;

    ItineraryMarkerClickListener(ItineraryBaiduMapFragment owner) {
        fragment = owner;
    }

    public boolean onMarkerClick(Marker marker) {
        if (fragment.showInfoOnSelect) {
            // Every marker must be in markerInfos, because markerType.first is read below.
            Pair<Integer, ItineraryBaiduMapFragment.MarkerInfo> markerType = fragment.markerInfos.get(marker);
            fragment.selectedMarker = marker;

            fragment.mapView.getMap().showInfoWindow(fragment.buildInfoWindow(marker));

            // A marker found in neither map leaves the previous selectedPointInfo and
            // selectedPlace as they were.
            if (fragment.points.containsKey(marker)) {
                fragment.selectedPointInfo = fragment.points.get(marker);
            }
            if (fragment.placeMarkers.containsKey(marker)) {
                fragment.selectedPlace = fragment.placeMarkers.get(marker);
            }

            fragment.setControllerState(markerType.first);
        }
        // The tap is consumed even when showInfoOnSelect is off.
        return true;
    }
}
