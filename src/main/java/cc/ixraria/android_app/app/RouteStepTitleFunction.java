/*
 * Guava function mapping a route step to its title, returned as is and possibly null.
 * RouteStepTitlePredicate can remove null titles before this runs.
 */
package cc.ixraria.android_app.app;

import cc.ixraria.android_app.app.json.RouteList;

import com.google.common.base.Function;

class RouteStepTitleFunction implements Function<RouteList.Route.Step, String> {

    final BaiduEventRouteDetailActivity activity;

    RouteStepTitleFunction(BaiduEventRouteDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public String apply(RouteList.Route.Step step) {
        return step.title;
    }
}
