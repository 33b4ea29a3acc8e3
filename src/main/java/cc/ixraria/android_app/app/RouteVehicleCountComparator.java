/*
 * A Guava Ordering that ranks routes by vehicle_count with the fewest first, so routes with fewer
 * vehicles come ahead of routes with more.
 */
package cc.ixraria.android_app.app;

import cc.ixraria.android_app.app.json.RouteList;

class RouteVehicleCountComparator extends com.google.common.collect.Ordering<RouteList.Route> {
    final RouteListActivity.RouteAdapter parent;
    final RouteListActivity activity;

    RouteVehicleCountComparator(RouteListActivity.RouteAdapter parent, RouteListActivity routeListActivity) {
        super();
        this.parent = parent;
        this.activity = routeListActivity;
    }

    public int compare(RouteList.Route lhs, RouteList.Route rhs) {
        return compareVehicleCount(lhs, rhs);
    }

    public int compareVehicleCount(RouteList.Route route1, RouteList.Route route2) {
        // Ints.compare gives only a sign, with no subtraction: counts 1 and 3 give a negative
        // result, so the 1-vehicle route sorts first, and equal counts give 0.
        return com.google.common.primitives.Ints.compare(route1.vehicle_count, route2.vehicle_count);
    }
}
