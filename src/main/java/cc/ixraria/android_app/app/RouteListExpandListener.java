/*
 * Grows the route list while an expand animation runs, setting its height to 70% of the frame's
 * measured height times the fraction. For example, a 1000 px frame at 0.25 gives 175 px and ends
 * at 700 px.
 */
package cc.ixraria.android_app.app;


class RouteListExpandListener implements com.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener {

    final BaiduEventRouteDetailActivity activity;

    RouteListExpandListener(BaiduEventRouteDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationUpdate(com.nineoldandroids.animation.ValueAnimator valueAnimator) {
        activity.route_list.getLayoutParams().height = (int) (activity.frame.getMeasuredHeight() * 0.7 * valueAnimator.getAnimatedFraction());
        // Setting the height on LayoutParams does not re-measure on its own, so requestLayout
        // applies it.
        activity.route_list.requestLayout();
    }
}
