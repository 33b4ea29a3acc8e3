/*
 * Fetches an itinerary for the widget list factory. Once it loads, asks MainWidget to update the
 * widget for the factory's itinerary id; the fetched result itself is not passed on.
 */
package cc.ixraria.android_app.app;

import android.content.Context;

import cc.ixraria.android_app.app.json.Itinerary;
import cc.ixraria.android_app.app.task.ItineraryFetchTask;

class WidgetListItineraryTask extends ItineraryFetchTask {

	final MainWidgetListViewService.ItineraryListFactory factory;

	WidgetListItineraryTask(MainWidgetListViewService.ItineraryListFactory factory,
			Context appContext, String u, String k, String id, boolean force) {
		super(appContext, u, k, id, force);
		this.factory = factory;
	}

	@Override
	protected void onItineraryLoaded(Itinerary result) {
		// intValue() needs the factory's itineraryId to be non-null by the time loading finishes.
		super.onItineraryLoaded(result);
		// update this widget
		MainWidget.updateWidgetForItinerary(factory.itineraryId.intValue());
	}

}
