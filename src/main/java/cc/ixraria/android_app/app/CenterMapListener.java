package cc.ixraria.android_app.app;

import android.view.ViewTreeObserver;

import org.osmdroid.util.GeoPoint;

/**
 * Centres the map on the point after the next layout, once.
 */
class CenterMapListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final ItineraryOSMFragment fragment;
    final GeoPoint center;

    CenterMapListener(ItineraryOSMFragment fragment, GeoPoint center) {
        this.fragment = fragment;
        this.center = center;
    }

    @Override
    public void onGlobalLayout() {
        ItineraryOSMFragment.removeLayoutListener(fragment.mapView, this);
        fragment.mapView.getController().setCenter(center);
    }
}
