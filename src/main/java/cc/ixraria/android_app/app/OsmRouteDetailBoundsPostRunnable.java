package cc.ixraria.android_app.app;

import org.osmdroid.util.BoundingBoxE6;

class OsmRouteDetailBoundsPostRunnable implements Runnable {
    final OsmRouteDetailBoundsRunnable parent;

    OsmRouteDetailBoundsPostRunnable(OsmRouteDetailBoundsRunnable parent) {
        this.parent = parent;
    }

    /**
     * The points list is read when this runs, not when it was queued.
     */
    public void run() {
        // Fit the map to the bounding box of the route points
        parent.activity.mapView.zoomToBoundingBox(BoundingBoxE6.fromGeoPoints(parent.points));
    }
}
