package cc.ixraria.android_app.app;

class OsmRouteListExpandListener implements com.c.a.ad.b_2 {
    final OSMEventRouteDetailActivity activity;

    OsmRouteListExpandListener(OSMEventRouteDetailActivity activity) {
        this.activity = activity;
    }

    public void a(com.c.a.ad animation) {
        // Height is 0.7 × frame height × animation.n(); a 1000px frame and 0.5 give 350px.
        activity.route_list.getLayoutParams().height = (int) ((double) activity.frame.getMeasuredHeight() * 0.7d * ((double) animation.n()));
        activity.route_list.requestLayout();
    }
}
