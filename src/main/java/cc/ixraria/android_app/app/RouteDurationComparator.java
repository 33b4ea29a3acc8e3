/*
 * Guava Ordering that sorts routes by duration, shortest first; Ints.compare cannot overflow,
 * unlike subtracting the two durations.
 */
package cc.ixraria.android_app.app;

import cc.ixraria.android_app.app.json.RouteList;

class RouteDurationComparator extends com.google.common.collect.Ordering<RouteList.Route> {

	final OSMEventRouteActivity activity;

	RouteDurationComparator(OSMEventRouteActivity act) {
		activity = act;
	}

	@Override
	public int compare(RouteList.Route lhs, RouteList.Route rhs) {
		return compareRoutes(lhs, rhs);
	}

	public int compareRoutes(RouteList.Route lhs, RouteList.Route rhs) {
		return com.google.common.primitives.Ints.compare(lhs.duration, rhs.duration);
	}

}
