/*
 * Posts an EventRouteMapUpdateRunnable to the route map view's queue. The zoom to the given bounds
 * then runs on the UI thread after the view work already queued.
 */
package cc.ixraria.android_app.app;

import com.baidu.mapapi.model.LatLngBounds;

class EventRouteBoundsRunnable implements Runnable {

    final BaiduEventRouteActivity activity;
    final LatLngBounds bounds;

    EventRouteBoundsRunnable(BaiduEventRouteActivity activity, LatLngBounds bounds) {
        this.activity = activity;
        this.bounds = bounds;
    }

    @Override
    public void run() {
        activity.mapView.post(new EventRouteMapUpdateRunnable(this));
    }
}
