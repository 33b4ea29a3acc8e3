/*
 * Fetches one itinerary by id, passing the force flag to the base fetch, then shows the result in
 * the given home-screen widget.
 */
package cc.ixraria.android_app.app;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import cc.ixraria.android_app.app.json.Itinerary;
import cc.ixraria.android_app.app.task.ItineraryFetchTask;

final class WidgetItineraryUpdateTask extends ItineraryFetchTask {

	final Context context;
	final AppWidgetManager appWidgetManager;
	final int widgetId;

	WidgetItineraryUpdateTask(Context appContext, String u, String k,
			String id, boolean force,
			Context ctx, AppWidgetManager mgr, int widgetId) {
		super(appContext, u, k, id, force);
		context = ctx;
		appWidgetManager = mgr;
		this.widgetId = widgetId;
	}

	@Override
	protected void onItineraryLoaded(Itinerary result) {
		// Unlike the list task, this passes the result to showItinerary with no null check, so
		// that method gets whatever the fetch produced.
		super.onItineraryLoaded(result);
		// update this widget
		MainWidget.showItinerary(context, appWidgetManager, widgetId, result);
	}
}
