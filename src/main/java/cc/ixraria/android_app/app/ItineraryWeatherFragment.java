/*
 * Shows a weather forecast for one city: onCreateView hides the forecast container, shows a
 * loading label, sets up a date formatter and starts a load. The load runs as an
 * ItineraryWeatherTask held in loadTask. That field allows one task at a time: onPause cancels the
 * task and clears the field, and onResume starts a new one. WeatherAdapter lists every forecast
 * entry except the first. It labels each date as today, tomorrow or a short date, all judged in
 * the GMT+8 zone.
 */
package cc.ixraria.android_app.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cc.ixraria.android_app.app.inject.RequiredExtra;
import cc.ixraria.android_app.app.inject.InjectView;
import cc.ixraria.android_app.app.inject.ViewInjector;
import cc.ixraria.android_app.app.json.Weather;
import cc.ixraria.android_app.app.task.WeatherTask;
import cc.ixraria.android_app.app.util.ApiHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ItineraryWeatherFragment extends SuperFragment {
	/**
	 * Created in onCreateView with the GMT+8 zone, before any adapter row is drawn, so today and
	 * tomorrow are judged in that zone whatever the device's zone is.
	 */
	SimpleDateFormat dateFormat;

	class WeatherAdapter extends BaseAdapter {
		Weather[] weathers;

		WeatherAdapter(Weather[] weathers) {
			this.weathers = weathers;
		}

		// the first entry is not part of the list
		@Override
		public int getCount() {
			// The list view is offset by one against the array, so an array of 8 entries gives 7
			// rows and a one-entry array gives an empty list.
			return weathers.length - 1;
		}

		@Override
		public Object getItem(int position) {
			return getWeather(position);
		}

		public Weather getWeather(int position) {
			// Row 0 maps to weathers[1], which keeps getItem and getView in step with the count
			// above.
			return weathers[position + 1];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// getTag is cast to ViewHolder below, so the holder passed here must end up as the
				// inflated view's tag for recycled rows to work.
				convertView = ViewInjector.inflateView(getActivity(), parent, R.layout.fragment_itinerary_weather_item, new ViewHolder());
			}

			ViewHolder viewHolder = (ViewHolder) convertView.getTag();
			Weather weather = getWeather(position);
			String weather_date = dateFormat.format(weather.date);
			long time = new Date().getTime();
			// Comparing the formatted strings matches on calendar day, not exact time. Tomorrow is
			// now plus 86,400,000 ms, so an entry dated at any hour of the next GMT+8 day reads as
			// tomorrow.
			if (weather_date.equals(dateFormat.format(new Date(time)))) {
				weather_date = getString(R.string.today);
			} else if (weather_date.equals(dateFormat.format(new Date(time + 24 * 60 * 60 * 1000L)))) {
				weather_date = getString(R.string.tomorrow);
			} else {
				weather_date = dateFormat.format(weather.date);
			}
			viewHolder.weather_date.setText(weather_date);
			// temp[1] fills the first placeholder of the range string and temp[0] the second.
			viewHolder.weather_high_low.setText(getString(R.string.weather_temperature_range, weather.temp[1], weather.temp[0]));
			// Weather codes count from 1, so code 1 selects weatherIcons[0]; a code of 0 would
			// index -1.
			viewHolder.weather_pic.setImageResource(ApiHelper.weatherIcons[weather.weather - 1]);

			return convertView;
		}
	}

	static class ViewHolder {
		@InjectView
		TextView weather_date;

		@InjectView
		TextView weather_high_low;

		@InjectView
		ImageView weather_pic;
	}

	@InjectView
	View weather_container;

	@InjectView
	TextView loading_weather;

	@InjectView
	ListView list;

	@InjectView
	ImageView weather_icon;

	@InjectView
	TextView air_condition;

	@InjectView
	TextView weather_description;

	@InjectView
	TextView temp_high;

	@InjectView
	TextView temp_low;

	@RequiredExtra
	int city_id;

	public static ItineraryWeatherFragment newInstance(int city_id, String city_name) {
		ItineraryWeatherFragment fragment = new ItineraryWeatherFragment();
		Bundle args = new Bundle();
		args.putInt("city_id", city_id);
		args.putString("city_name", city_name);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.fragment_itinerary_weather, container, false);
		ViewInjector.injectFragment(this, root);
		// The forecast stays hidden and the loading text stays visible until the task fills in the
		// data.
		weather_container.setVisibility(View.GONE);
		loading_weather.setVisibility(View.VISIBLE);
		dateFormat = new SimpleDateFormat(getString(R.string.short_date_format));
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		loadWeather();

		return root;
	}

	/**
	 * Non-null means a load was started and has not been cancelled by onPause. While it is set,
	 * loadWeather starts nothing, so the calls from onCreateView and onResume do not start two
	 * tasks.
	 */
	WeatherTask loadTask;

	public void loadWeather() {
		if (loadTask == null) {
			loadTask = new ItineraryWeatherTask(this, city_id, false);
			loadTask.execute();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		loadWeather();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (loadTask != null) {
			// Cancelling with interrupt stops the request, and clearing the field lets the next
			// onResume start a fresh load.
			loadTask.cancel(true);
			loadTask = null;
		}
	}
}
