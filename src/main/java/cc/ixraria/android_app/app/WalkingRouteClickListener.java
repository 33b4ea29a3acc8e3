/*
 * Forwards each click to the route activity's viewWalkingRoutes with the clicked view.
 */
package cc.ixraria.android_app.app;

import android.view.View;

class WalkingRouteClickListener implements View.OnClickListener {

    final BaiduEventRouteActivity activity;

    WalkingRouteClickListener(BaiduEventRouteActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.viewWalkingRoutes(v);
    }
}
