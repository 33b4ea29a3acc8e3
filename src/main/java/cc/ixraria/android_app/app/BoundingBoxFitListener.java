package cc.ixraria.android_app.app;

import android.view.ViewTreeObserver;

import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;

/**
 * Fits the map to the markers after the next layout, once.
 */
class BoundingBoxFitListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final ItineraryOSMFragment fragment;
    final ArrayList<GeoPoint> points;

    BoundingBoxFitListener(ItineraryOSMFragment fragment, ArrayList<GeoPoint> points) {
        this.fragment = fragment;
        this.points = points;
    }

    @Override
    public void onGlobalLayout() {
        ItineraryOSMFragment.removeLayoutListener(fragment.mapView, this);
        fragment.mapView.zoomToBoundingBox(BoundingBoxE6.fromGeoPoints(points));
    }
}
