/*
 * Loads the itinerary list for one home-screen widget, identified by widgetId, and redraws that
 * widget with the list.
 */
package cc.ixraria.android_app.app;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import cc.ixraria.android_app.app.json.ItineraryList;
import cc.ixraria.android_app.app.task.ItineraryListTask;

final class WidgetItineraryTask extends ItineraryListTask {

	final Context context;
	final AppWidgetManager appWidgetManager;
	final int widgetId;

	WidgetItineraryTask(Context appContext, String u, String k,
			Context ctx, AppWidgetManager mgr, int id) {
		super(appContext, u, k);
		context = ctx;
		appWidgetManager = mgr;
		widgetId = id;
	}

	@Override
	protected void onListLoaded(ItineraryList list) {
		// The base handling runs first; after it, a null list leaves the widget as it was.
		super.onListLoaded(list);
		// update this widget
		if (list != null)
			MainWidget.updateWidgetWithList(context, appWidgetManager, widgetId, list);
	}
}
