/*
 * A Guava predicate that keeps only route steps that have a title, so that mapped titles contain
 * no null.
 */
package cc.ixraria.android_app.app;

import cc.ixraria.android_app.app.json.RouteList;

class OsmRouteStepTitleFilter implements com.google.common.base.Predicate<RouteList.Route.Step> {
    final OSMEventRouteDetailActivity activity;

    OsmRouteStepTitleFilter(OSMEventRouteDetailActivity activity) {
        this.activity = activity;
    }

    public boolean apply(RouteList.Route.Step step) {
        // Only null is rejected; an empty title still passes.
        return step.title != null;
    }
}
