package cc.ixraria.android_app.app;

import cc.ixraria.android_app.app.json.RouteList;

import com.b.a.a.t;

class RouteStepTitlePredicate implements t<RouteList.Route.Step> {

    final BaiduEventRouteDetailActivity activity;

    RouteStepTitlePredicate(BaiduEventRouteDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean a(RouteList.Route.Step step) {
        return step.title != null;
    }
}
