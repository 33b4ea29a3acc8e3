/*
 * Saves the given itinerary through the shared application instance when run, so the save can be
 * handed to whatever thread or handler runs it.
 */
package cc.ixraria.android_app.app;

import cc.ixraria.android_app.app.json.Itinerary;

class EditTripItineraryRunnable implements Runnable {
	final EditTripActivity.CreateItineraryTask parent;
	final Itinerary itinerary;
	
	EditTripItineraryRunnable(EditTripActivity.CreateItineraryTask parent, Itinerary itinerary) {
		this.parent = parent;
		this.itinerary = itinerary;
	}
	
	@Override
	public void run() {
		IxrariaApp.instance.saveItinerary(itinerary);
	}
}
