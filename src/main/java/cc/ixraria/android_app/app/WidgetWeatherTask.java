/*
 * Loads daily weather for a city and draws up to three days of it, starting from today, into one
 * home-screen widget through a partial RemoteViews update. The widget changes only when the result
 * has at least one day from today on. The itinerary supplies the city name shown.
 */
package cc.ixraria.android_app.app;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import cc.ixraria.android_app.app.json.DailyWeather;
import cc.ixraria.android_app.app.json.Itinerary;
import cc.ixraria.android_app.app.task.WeatherTask;
import cc.ixraria.android_app.app.util.ApiHelper;

final class WidgetWeatherTask extends WeatherTask {

	final Context context;
	final Itinerary itinerary;
	final AppWidgetManager appWidgetManager;
	final int widgetId;

	WidgetWeatherTask(int cityId, boolean force,
			Context ctx, Itinerary iti, AppWidgetManager mgr, int id) {
		super(cityId, force);
		context = ctx;
		itinerary = iti;
		appWidgetManager = mgr;
		widgetId = id;
	}

	@Override
	protected void onPostExecute(DailyWeather result) {
		refreshIfStale(result);
	}

	@Override
	protected void refreshIfStale(DailyWeather result) {
		super.refreshIfStale(result);
		// update this wiget
		if (result != null && result.weather.length != 0) {
			// findTodayIndex gives the first entry to show, and len counts the entries from there;
			// for example, 5 entries with start 2 give len 3, which fills all three slots.
			final int start = findTodayIndex(result);
			final int len = result.weather.length - start;
			if (len != 0) {
				final RemoteViews layout = new RemoteViews(context.getPackageName(),
						R.layout.main_widget);
				// make weather view visible
				layout.setViewVisibility(R.id.weather, View.VISIBLE);
				// update city and weather
				layout.setTextViewText(R.id.city, itinerary.dest_city);
				// temp[0] fills the high slot and temp[1] the low slot.
				layout.setTextViewText(R.id.temp_hi, String.valueOf(result.weather[start].temp[0]));
				layout.setTextViewText(R.id.temp_lo, String.valueOf(result.weather[start].temp[1]));
				// Weather codes start at 1, so code k maps to weatherIcons[k - 1].
				layout.setImageViewResource(R.id.weather_1,
						ApiHelper.weatherIcons[result.weather[start].weather - 1]);
				// set visibilities
				layout.setViewVisibility(R.id.weather_2_container, (len > 1) ? View.VISIBLE : View.GONE);
				// Each later slot and its divider show only when enough days remain: with len 2,
				// slot 2 shows and slot 3 stays gone.
				layout.setViewVisibility(R.id.weather_2_divider, (len > 1) ? View.VISIBLE : View.GONE);
				layout.setViewVisibility(R.id.weather_3_container, (len > 2) ? View.VISIBLE : View.GONE);
				layout.setViewVisibility(R.id.weather_3_divider, (len > 2) ? View.VISIBLE : View.GONE);
				// load weather
				if (len > 1) {
					layout.setImageViewResource(R.id.weather_2,
						ApiHelper.weatherIcons[result.weather[start+1].weather - 1]);
					if (len > 2) {
						layout.setImageViewResource(R.id.weather_3,
							ApiHelper.weatherIcons[result.weather[start+2].weather - 1]);
					}
				}
				// A partial update changes only the views set here and keeps the rest of the
				// widget as it was last drawn.
				appWidgetManager.partiallyUpdateAppWidget(widgetId, layout);
			}
		}
	}
}
