/*
 * Moves the map to fit the bounds gathered in builder, but only on its second run. The first run
 * just posts itself to the map view's queue.
 */
package cc.ixraria.android_app.app;

import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.model.LatLngBounds;

class FitBoundsRunnable implements Runnable {
    final ItineraryBaiduMapFragment fragment;
    final LatLngBounds.Builder builder;
    boolean posted;

    FitBoundsRunnable(ItineraryBaiduMapFragment fragment, LatLngBounds.Builder builder) {
        this.fragment = fragment;
        this.builder = builder;
        posted = false;
    }

    @Override
    public void run() {
        if (posted) {
            // build() runs here, so points added to the builder before the posted run are still
            // included.
            fragment.mapView.getMap().setMapStatus(MapStatusUpdateFactory.newLatLngBounds(builder.build()));
        } else {
            posted = true;
            fragment.mapView.post(this);
        }
    }
}
