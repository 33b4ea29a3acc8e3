/*
 * Posts an EventRouteDetailMapUpdateRunnable to the route detail map view's queue. The zoom to the
 * given bounds then runs on the UI thread after the view work already queued.
 */
package cc.ixraria.android_app.app;

import com.baidu.mapapi.model.LatLngBounds;

class EventRouteDetailBoundsRunnable implements Runnable {

    final BaiduEventRouteDetailActivity activity;
    final LatLngBounds bounds;

    EventRouteDetailBoundsRunnable(BaiduEventRouteDetailActivity activity, LatLngBounds bounds) {
        this.activity = activity;
        this.bounds = bounds;
    }

    @Override
    public void run() {
        activity.mapView.post(new EventRouteDetailMapUpdateRunnable(this));
    }
}
