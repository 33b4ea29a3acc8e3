/*
 * A Guava predicate that passes only route steps whose type is not walking, so walking legs can be
 * dropped from a step list.
 */
package cc.ixraria.android_app.app;

import cc.ixraria.android_app.app.json.RouteList;

class OsmRouteStepNotWalkingFilter implements com.google.common.base.Predicate<RouteList.Route.Step> {
    final OSMEventRouteDetailActivity activity;

    OsmRouteStepNotWalkingFilter(OSMEventRouteDetailActivity activity) {
        this.activity = activity;
    }

    /**
     * step.type must not be null; a null type throws NullPointerException on the equals call.
     */
    public boolean apply(RouteList.Route.Step step) {
        // Both spellings of the walking type are excluded
        return !step.type.equals("WALKING") && !step.type.equals("WAKLING");
    }
}
