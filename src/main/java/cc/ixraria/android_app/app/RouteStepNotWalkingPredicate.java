package cc.ixraria.android_app.app;

import cc.ixraria.android_app.app.json.RouteList;

import com.b.a.a.t;

class RouteStepNotWalkingPredicate implements t<RouteList.Route.Step> {

    final BaiduEventRouteDetailActivity activity;

    RouteStepNotWalkingPredicate(BaiduEventRouteDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean a(RouteList.Route.Step step) {
        return !step.type.equals("WALKING") && !step.type.equals("WAKLING");
    }
}
