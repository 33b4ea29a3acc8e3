/*
 * Guava predicate that rejects route steps whose type is "WALKING" or "WAKLING" and keeps every
 * other step. step.type must not be null, because equals is called on it.
 */
package cc.ixraria.android_app.app;

import cc.ixraria.android_app.app.json.RouteList;

import com.google.common.base.Predicate;

class RouteStepNotWalkingPredicate implements Predicate<RouteList.Route.Step> {

    final BaiduEventRouteDetailActivity activity;

    RouteStepNotWalkingPredicate(BaiduEventRouteDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean apply(RouteList.Route.Step step) {
        return !step.type.equals("WALKING") && !step.type.equals("WAKLING");
    }
}
