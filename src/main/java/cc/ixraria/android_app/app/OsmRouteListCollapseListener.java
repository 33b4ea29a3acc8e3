/*
 * Shrinks the route list from 70% of the frame's measured height to zero as a collapse animation
 * runs, setting a new height on every frame.
 */
package cc.ixraria.android_app.app;

class OsmRouteListCollapseListener implements com.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener {
    final OSMEventRouteDetailActivity activity;

    OsmRouteListCollapseListener(OSMEventRouteDetailActivity activity) {
        this.activity = activity;
    }

    public void onAnimationUpdate(com.nineoldandroids.animation.ValueAnimator animation) {
        // Mirrors the expand listener: 0.7 × frame × (1 − animated fraction); 1000px and 0.25 give 525px.
        activity.route_list.getLayoutParams().height = (int) (activity.frame.getMeasuredHeight() * 0.7d * (1.0f - animation.getAnimatedFraction()));
        // A changed LayoutParams height takes effect only after a new layout pass, so one is
        // requested on each frame; the frame height is re-read each time.
        activity.route_list.requestLayout();
    }
}
