package cc.ixraria.android_app.app;

class CameraMoveRunnable implements Runnable {
    final EventMapActivity activity;

    CameraMoveRunnable(EventMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Reads pointInfo when this runs; a null pointInfo throws here.
        activity.mapFragment.onPointInfoRequested(activity.pointInfo.latLng);
    }
}
