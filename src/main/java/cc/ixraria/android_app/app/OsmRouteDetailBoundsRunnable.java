/*
 * Fits the OSM route-detail map to the route points: run posts OsmRouteDetailBoundsPostRunnable to
 * the map view, which later zooms to their bounding box.
 */
package cc.ixraria.android_app.app;

import java.util.ArrayList;

class OsmRouteDetailBoundsRunnable implements Runnable {
    final OSMEventRouteDetailActivity activity;
    final ArrayList points;

    OsmRouteDetailBoundsRunnable(OSMEventRouteDetailActivity activity, ArrayList points) {
        this.activity = activity;
        this.points = points;
    }

    public void run() {
        // The zoom runs later on the view's UI queue and reads points at that time.
        activity.mapView.post(new OsmRouteDetailBoundsPostRunnable(this));
    }
}
