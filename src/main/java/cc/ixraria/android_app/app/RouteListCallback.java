package cc.ixraria.android_app.app;

import android.view.View;

import cc.ixraria.android_app.app.icon.RoutePlanner;
import cc.ixraria.android_app.app.json.RouteList;

class RouteListCallback implements RoutePlanner.OnRouteListener {
    final RouteListActivity activity;
    final int index;

    RouteListCallback(RouteListActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    public void onRouteReady(RouteList result) {
        // Cached for its tab even when another tab is selected.
        this.activity.routesByTab[this.index] = result;
        // Only show the result if its tab is still selected
        if (this.activity.selectedTab == this.index) {
            this.activity.list.setAdapter(this.activity.new RouteAdapter(result));
            // Another tab's result leaves the selected tab's progress showing.
            this.activity.progress.setVisibility(View.GONE);
        }
    }
}
