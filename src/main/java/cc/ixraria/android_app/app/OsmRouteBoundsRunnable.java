/*
 * Fits the OSM route map to a list of points in two steps: run posts OsmRouteBoundsPostRunnable
 * onto the map view's queue, and that runnable zooms to the points' bounding box.
 */
package cc.ixraria.android_app.app;

import java.util.ArrayList;

class OsmRouteBoundsRunnable implements Runnable {
    final OSMEventRouteActivity activity;
    final ArrayList points;

    OsmRouteBoundsRunnable(OSMEventRouteActivity activity, ArrayList points) {
        this.activity = activity;
        this.points = points;
    }

    public void run() {
        // The posted runnable reads this object's points when it runs, not now.
        activity.mapView.post(new OsmRouteBoundsPostRunnable(this));
    }
}
