/*
 * A tap on empty map hides the open info window and puts the controls back into state 0. Taps on
 * map POIs are left unhandled by returning false.
 */
package cc.ixraria.android_app.app;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.model.LatLng;

class ItineraryMapTouchListener implements BaiduMap.OnMapClickListener {
    final ItineraryBaiduMapFragment fragment;

    ItineraryMapTouchListener(ItineraryBaiduMapFragment owner) {
        fragment = owner;
    }

    @Override
    public void onMapClick(LatLng point) {
        fragment.mapView.getMap().hideInfoWindow();
        fragment.setControllerState(0);
    }

    @Override
    public boolean onMapPoiClick(MapPoi poi) {
        return false;
    }
}
