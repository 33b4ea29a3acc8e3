/*
 * Extends WeatherTask and hooks refreshIfStale to fill ItineraryWeatherFragment once a
 * DailyWeather arrives. Each DailyWeather.Weather from today onward is converted into a Weather,
 * the type WeatherAdapter takes, so the header and the list read the same objects.
 */
package cc.ixraria.android_app.app;

import android.view.View;

import cc.ixraria.android_app.app.json.DailyWeather;
import cc.ixraria.android_app.app.json.Weather;
import cc.ixraria.android_app.app.task.WeatherTask;
import cc.ixraria.android_app.app.util.ApiHelper;

/**
 * Fills ItineraryWeatherFragment: today's entry goes to the header, and the list adapter gets the
 * days from today onward (it skips the first one itself).
 */
final class ItineraryWeatherTask extends WeatherTask {

	final ItineraryWeatherFragment fragment;

	ItineraryWeatherTask(ItineraryWeatherFragment fragment, int cityId, boolean force) {
		super(cityId, force);
		this.fragment = fragment;
	}

	@Override
	protected void refreshIfStale(DailyWeather result) {
		// The superclass step runs first, before any view is touched.
		super.refreshIfStale(result);
		// A null result or an empty weather array leaves the loading view shown and the container
		// unchanged.
		if (result != null && result.weather.length != 0) {
			// With no entry dated today, start is one past the last entry and nothing is shown.
			final int start = findTodayIndex(result);
			if (start < result.weather.length) {
				// Example: 7 entries with today at index 2 give an array of 5, with today at index
				// 0.
				Weather[] weathers = new Weather[result.weather.length - start];
				for (int i = 0; i < weathers.length; ++i) {
					weathers[i] = toWeather(result.weather[start + i]);
				}
				Weather today = weathers[0];
				// Weather codes start at 1, so code 1 maps to weatherIcons[0].
				fragment.weather_icon.setImageResource(ApiHelper.weatherIcons[today.weather - 1]);
				fragment.weather_description.setText(today.getDescription());
				// temp holds [high, low].
				fragment.temp_high.setText(today.temp[0] + "°C");
				fragment.temp_low.setText(today.temp[1] + "°C");
				fragment.air_condition.setText(WeatherLoadTask.airCondition(today.quality, today.AQI));
				fragment.list.setAdapter(fragment.new WeatherAdapter(weathers));
				// The loading indicator is hidden only here, so when no entry dated today is found
				// it stays visible.
				fragment.loading_weather.setVisibility(View.GONE);
				fragment.weather_container.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Copies field by field; temp shares the same array, so it is not a copy.
	 */
	static Weather toWeather(DailyWeather.Weather daily) {
		Weather weather = new Weather();
		weather.date = daily.date;
		weather.weather = daily.weather;
		weather.weather_string = daily.weather_string;
		weather.quality = daily.quality;
		weather.AQI = daily.AQI;
		weather.temp = daily.temp;
		return weather;
	}
}
