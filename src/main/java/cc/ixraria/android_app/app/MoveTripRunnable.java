/*
 * Saves both itineraries changed by a trip move through the app instance: the one given here and
 * the owning task's own itinerary.
 */
package cc.ixraria.android_app.app;

import cc.ixraria.android_app.app.json.Itinerary;

class MoveTripRunnable implements Runnable {

	final MoveTripToItineraryActivity.MoveTripTask parent;
	final Itinerary itinerary;

	MoveTripRunnable(MoveTripToItineraryActivity.MoveTripTask task, Itinerary iti) {
		parent = task;
		itinerary = iti;
	}

	@Override
	public void run() {
		// save modified itineraries
		IxrariaApp.instance.saveItinerary(itinerary);
		IxrariaApp.instance.saveItinerary(parent.itinerary);
	}
}
