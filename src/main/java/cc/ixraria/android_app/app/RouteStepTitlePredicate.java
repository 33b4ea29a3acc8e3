/*
 * Guava predicate that accepts only route steps with a non-null title, so mapping them afterwards
 * with RouteStepTitleFunction yields no nulls.
 */
package cc.ixraria.android_app.app;

import cc.ixraria.android_app.app.json.RouteList;

import com.google.common.base.Predicate;

class RouteStepTitlePredicate implements Predicate<RouteList.Route.Step> {

    final BaiduEventRouteDetailActivity activity;

    RouteStepTitlePredicate(BaiduEventRouteDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean apply(RouteList.Route.Step step) {
        return step.title != null;
    }
}
