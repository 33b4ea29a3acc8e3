/*
 * Runs once EventRouteBoundsRunnable has posted it. It sets the Baidu map status so the owner's
 * bounds fit the map area.
 */
package cc.ixraria.android_app.app;

import com.baidu.mapapi.map.MapStatusUpdateFactory;

class EventRouteMapUpdateRunnable implements Runnable {

    final EventRouteBoundsRunnable owner;

    EventRouteMapUpdateRunnable(EventRouteBoundsRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.activity.baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(owner.bounds));
    }
}
