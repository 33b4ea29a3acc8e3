/*
 * A Guava function that maps a route step to its title string, returning null when the step has no
 * title.
 */
package cc.ixraria.android_app.app;

import cc.ixraria.android_app.app.json.RouteList;

class RouteStepTitleMapper implements com.google.common.base.Function<RouteList.Route.Step, String> {
    final RouteListActivity.RouteAdapter adapter;

    RouteStepTitleMapper(RouteListActivity.RouteAdapter adapter) {
        this.adapter = adapter;
    }

    public String apply(RouteList.Route.Step step) {
        return step.title;
    }
}
