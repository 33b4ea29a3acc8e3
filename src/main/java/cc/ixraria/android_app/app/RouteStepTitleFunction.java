package cc.ixraria.android_app.app;

import cc.ixraria.android_app.app.json.RouteList;

import com.b.a.a.o;

class RouteStepTitleFunction implements o<RouteList.Route.Step, String> {

    final BaiduEventRouteDetailActivity activity;

    RouteStepTitleFunction(BaiduEventRouteDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public String a(RouteList.Route.Step step) {
        return step.title;
    }
}
