/*
 * Orders routes by their duration field, shortest first; as a Guava Ordering it can sort route
 * lists or pick their minimum.
 */
package cc.ixraria.android_app.app;

import cc.ixraria.android_app.app.json.RouteList;

class BaiduRouteDurationComparator extends com.google.common.collect.Ordering<RouteList.Route> {
    final BaiduEventRouteActivity activity;

    BaiduRouteDurationComparator(BaiduEventRouteActivity activity) {
        super();
        this.activity = activity;
    }

    public int compare(RouteList.Route lhs, RouteList.Route rhs) {
        return compareDuration(lhs, rhs);
    }

    public int compareDuration(RouteList.Route route1, RouteList.Route route2) {
        // Ints.compare returns only the sign and does no subtraction, so large durations cannot
        // overflow; equal durations compare as 0.
        return com.google.common.primitives.Ints.compare(route1.duration, route2.duration);
    }
}
