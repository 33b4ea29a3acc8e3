// Stand-in for the Baidu map SDK's BaiduMap (the SDK is not served): keeps the overlays, the last
// map status and the listeners; nothing is drawn, so no tap ever reaches a listener.
package com.baidu.mapapi.map;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);

        boolean onMapPoiClick(MapPoi poi);
    }

    private final MapView mapView;
    private final UiSettings uiSettings = new UiSettings();
    final List<Overlay> overlays = new ArrayList<Overlay>();
    private MapStatusUpdate mapStatus;
    private View infoWindowView;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMapClickListener onMapClickListener;

    BaiduMap(MapView mapView) {
        this.mapView = mapView;
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.newOverlay(this);
        overlays.add(overlay);
        return overlay;
    }

    // Removes every overlay and the info window.
    public void clear() {
        overlays.clear();
        hideInfoWindow();
    }

    // There is no drawn map to animate, so this sets the status at once.
    public void animateMapStatus(MapStatusUpdate update) {
        setMapStatus(update);
    }

    public void setMapStatus(MapStatusUpdate update) {
        mapStatus = update;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    // Adds the window's view to the MapView, centred and shifted by its y offset, in place of any
    // window shown before.
    public void showInfoWindow(InfoWindow infoWindow) {
        hideInfoWindow();
        // Only the view and y offset are read, so the window sits at the MapView's centre wherever
        // it belongs on the map, whereas Baidu's map anchors it at its LatLng.
        infoWindowView = infoWindow.view;
        infoWindowView.setTranslationY(infoWindow.yOffset);
        mapView.addView(infoWindowView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
    }

    public void hideInfoWindow() {
        if (infoWindowView != null) {
            mapView.removeView(infoWindowView);
            infoWindowView = null;
        }
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }
}
