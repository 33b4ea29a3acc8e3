/*
 * On confirmation, starts the activity's MoveTripTask with the itinerary looked up again by id in
 * the app's itinerary cache.
 */
package cc.ixraria.android_app.app;

import cc.ixraria.android_app.app.json.Itinerary;

class MoveTripConfirmCallback extends com.afollestad.materialdialogs.MaterialDialog.ButtonCallback {

	final MoveTripChildClickListener parent;
	final Itinerary itinerary;

	MoveTripConfirmCallback(MoveTripChildClickListener containing, Itinerary itin) {
		parent = containing;
		itinerary = itin;
	}

	@Override
	public void onPositive(com.afollestad.materialdialogs.MaterialDialog dialog) {
		// move the trip
		parent.activity.new MoveTripTask(
			IxrariaApp.cachedItineraries.findItinerary(itinerary.id))
			.execute();
	}
}
