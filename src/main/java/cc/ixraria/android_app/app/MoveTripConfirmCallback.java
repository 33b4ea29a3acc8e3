package cc.ixraria.android_app.app;

import cc.ixraria.android_app.app.json.Itinerary;

class MoveTripConfirmCallback extends com.a.a.c_2.b_2 {

	final MoveTripChildClickListener parent;
	final Itinerary itinerary;

	MoveTripConfirmCallback(MoveTripChildClickListener containing, Itinerary itin) {
		parent = containing;
		itinerary = itin;
	}

	/**
	 * The move uses the cached itinerary with this id, not the listed object.
	 */
	@Override
	public void c(com.a.a.c_2 dialog) {
		// move the trip
		parent.activity.new MoveTripTask(
			IxrariaApp.cachedItineraries.findItinerary(itinerary.id))
			.execute(new Void[0]);
	}
}
