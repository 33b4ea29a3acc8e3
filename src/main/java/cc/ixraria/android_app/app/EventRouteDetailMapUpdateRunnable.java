/*
 * Runs once EventRouteDetailBoundsRunnable has posted it. It sets the Baidu map status so the
 * owner's bounds fit the visible map area.
 */
package cc.ixraria.android_app.app;

import com.baidu.mapapi.map.MapStatusUpdateFactory;

class EventRouteDetailMapUpdateRunnable implements Runnable {

    final EventRouteDetailBoundsRunnable owner;

    EventRouteDetailMapUpdateRunnable(EventRouteDetailBoundsRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.activity.baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(owner.bounds));
    }
}
