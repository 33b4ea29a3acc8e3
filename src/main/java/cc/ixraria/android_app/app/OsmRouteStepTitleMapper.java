/*
 * A Guava function that maps a route step to its title, and returns null for a step that has none.
 */
package cc.ixraria.android_app.app;

import cc.ixraria.android_app.app.json.RouteList;

class OsmRouteStepTitleMapper implements com.google.common.base.Function<RouteList.Route.Step, String> {
    final OSMEventRouteDetailActivity activity;

    OsmRouteStepTitleMapper(OSMEventRouteDetailActivity activity) {
        this.activity = activity;
    }

    public String apply(RouteList.Route.Step step) {
        return step.title;
    }
}
