package cc.ixraria.android_app.app;

import org.osmdroid.util.BoundingBoxE6;

/**
 * Reads the parent's points when it runs, so later changes to that list are seen.
 */
class OsmRouteBoundsPostRunnable implements Runnable {
    final OsmRouteBoundsRunnable parent;

    OsmRouteBoundsPostRunnable(OsmRouteBoundsRunnable parent) {
        this.parent = parent;
    }

    public void run() {
        // Fit the map to the bounding box of the route points
        parent.activity.mapView.zoomToBoundingBox(BoundingBoxE6.fromGeoPoints(parent.points));
    }
}
