/*
 * Hooks into WeatherTask's refreshIfStale. After the base class has its turn, a non-empty result
 * fills the activity's header views from today's entry and sets a new WeatherAdapter over today
 * and the days that follow.
 */
package cc.ixraria.android_app.app;

import cc.ixraria.android_app.app.json.DailyWeather;
import cc.ixraria.android_app.app.task.WeatherTask;
import cc.ixraria.android_app.app.util.ApiHelper;

import java.util.Arrays;

/**
 * Fills the weather screen: today's entry goes to the header, and the days from today onward go
 * to the list.
 */
final class WeatherLoadTask extends WeatherTask {

	final ItineraryWeatherActivity activity;

	WeatherLoadTask(ItineraryWeatherActivity activity, int cityId, boolean force) {
		super(cityId, force);
		this.activity = activity;
	}

	@Override
	protected void refreshIfStale(DailyWeather result) {
		// Runs first, whatever the result holds; the screen is only touched afterward.
		super.refreshIfStale(result);
		if (result != null && result.weather.length != 0) {
			// With no entry dated today, start is one past the last entry and nothing is shown.
			final int start = findTodayIndex(result);
			if (start < result.weather.length) {
				DailyWeather.Weather today = result.weather[start];
				// temp holds [high, low].
				activity.temp_current.setText(activity.interpolateByHour(today.temp[1], today.temp[0]) + "°");
				activity.temp_forecast.setText(
						activity.getString(R.string.weather_temperature_range, today.temp[1], today.temp[0]));
				// Weather codes start at 1, so code 1 maps to weatherIcons[0].
				activity.weather_icon.setImageResource(ApiHelper.weatherIcons[today.weather - 1]);
				activity.weather_description.setText(today.weatherText());
				activity.air_condition.setText(airCondition(today.quality, today.AQI));
				// For seven entries with today at index 2, the adapter gets entries 2 to 6, which
				// is five days.
				activity.list.setAdapter(activity.new WeatherAdapter(
						Arrays.copyOfRange(result.weather, start, result.weather.length)));
			}
		}
	}

	/**
	 * Air quality and index, each left out when the server sends none.
	 */
	static String airCondition(String quality, String aqi) {
		// For quality "良" and aqi "75" this gives "空气质量：良 AQI 75". With quality null it gives "AQI
		// 75", and with both null an empty string.
		String text = (quality != null) ? "空气质量：" + quality : "";
		if (aqi != null) {
			text += (text.length() != 0 ? " " : "") + "AQI " + aqi;
		}
		return text;
	}
}
