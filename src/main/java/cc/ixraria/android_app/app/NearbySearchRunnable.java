/*
 * Deferred job for EventMapActivity that asks its map fragment for information about the
 * coordinates of the currently held point.
 */
package cc.ixraria.android_app.app;

class NearbySearchRunnable implements Runnable {
    final EventMapActivity activity;

    NearbySearchRunnable(EventMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Reads pointInfo when this runs; a null pointInfo throws here.
        activity.mapFragment.onPointInfoRequested(activity.pointInfo.latLng);
    }
}
