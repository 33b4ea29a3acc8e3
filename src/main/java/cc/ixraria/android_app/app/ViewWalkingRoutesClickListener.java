/*
 * Forwards a click to the route activity's viewWalkingRoutes, passing the clicked view along.
 */
package cc.ixraria.android_app.app;

import android.view.View;

class ViewWalkingRoutesClickListener implements View.OnClickListener {

	final OSMEventRouteActivity activity;

	ViewWalkingRoutesClickListener(OSMEventRouteActivity act) {
		activity = act;
	}

	@Override
	public void onClick(View v) {
		// show walking routes
		activity.viewWalkingRoutes(v);
	}
}
