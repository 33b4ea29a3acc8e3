package cc.ixraria.android_app.app;

import com.c.a.ad;

class RouteListExpandListener implements ad.b_2 {

    final BaiduEventRouteDetailActivity activity;

    RouteListExpandListener(BaiduEventRouteDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(ad valueAnimator) {
        activity.route_list.getLayoutParams().height = (int) (activity.frame.getMeasuredHeight() * 0.7 * valueAnimator.n());
        activity.route_list.requestLayout();
    }
}
