/*
 * A Guava predicate that passes only route steps with a non-null title, so a following title
 * mapping yields no null entries.
 */
package cc.ixraria.android_app.app;

import cc.ixraria.android_app.app.json.RouteList;

class RouteStepTitleFilter implements com.google.common.base.Predicate<RouteList.Route.Step> {
    final RouteListActivity.RouteAdapter adapter;

    RouteStepTitleFilter(RouteListActivity.RouteAdapter adapter) {
        this.adapter = adapter;
    }

    public boolean apply(RouteList.Route.Step step) {
        // An empty title is still kept; only null is filtered out.
        return step.title != null;
    }
}
