/*
 * Grows the route list from zero to 70% of the frame's measured height as an expand animation
 * runs, updating the height on every frame.
 */
package cc.ixraria.android_app.app;

class OsmRouteListExpandListener implements com.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener {
    final OSMEventRouteDetailActivity activity;

    OsmRouteListExpandListener(OSMEventRouteDetailActivity activity) {
        this.activity = activity;
    }

    public void onAnimationUpdate(com.nineoldandroids.animation.ValueAnimator animation) {
        // Height is 0.7 × frame height × animation.getAnimatedFraction(); a 1000px frame and 0.5 give 350px.
        activity.route_list.getLayoutParams().height = (int) (activity.frame.getMeasuredHeight() * 0.7d * animation.getAnimatedFraction());
        // Editing LayoutParams alone does not resize the view; requestLayout makes each frame's
        // height apply. At fraction 1 the list is 0.7 × the frame.
        activity.route_list.requestLayout();
    }
}
