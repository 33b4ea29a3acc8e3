/*
 * Guava Ordering over routes that sorts them by duration, shortest first, for RouteListActivity's
 * adapter.
 */
package cc.ixraria.android_app.app;

import cc.ixraria.android_app.app.json.RouteList;

class RouteListDurationComparator extends com.google.common.collect.Ordering<RouteList.Route> {
    final RouteListActivity.RouteAdapter parent;
    final RouteListActivity activity;

    RouteListDurationComparator(RouteListActivity.RouteAdapter parent, RouteListActivity routeListActivity) {
        super();
        this.parent = parent;
        this.activity = routeListActivity;
    }

    public int compare(RouteList.Route lhs, RouteList.Route rhs) {
        // compare only delegates, so Ordering helpers such as reverse or sortedCopy also sort by
        // duration.
        return compareDuration(lhs, rhs);
    }

    public int compareDuration(RouteList.Route route1, RouteList.Route route2) {
        // Compares on duration alone; no other route field breaks ties.
        return com.google.common.primitives.Ints.compare(route1.duration, route2.duration);
    }
}
