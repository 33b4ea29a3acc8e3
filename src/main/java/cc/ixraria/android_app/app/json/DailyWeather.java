/*
 * Builds a list of daily forecasts from a JSON object whose keys are dates. Each key maps to an
 * array, and only its first object is decoded as a Weather. The key is then parsed as that day's
 * date. The finished array is sorted with WeatherDateComparator.
 */
package cc.ixraria.android_app.app.json;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailyWeather extends JsonTypedObject {
	public static class Weather extends JsonTypedObject {
		@JsonField
		public int weather;
		/**
		 * temp is declared with exactly two elements.
		 */
		@JsonField(arraySize = 2)
		public int[] temp;
		@JsonField
		public @JsonNullable String quality;
		@JsonField
		public @JsonNullable String AQI;
		@JsonField
		public String wind;
		@JsonField
		public String windlevel;
		@JsonField
		public String[] weather_string;
		@JsonField(timeZone = "GMT+8")
		public @JsonNullable Date date;
		/**
		 * Joins the first two weather strings with 转, for example A and B give A转B, while A and A
		 * give A.
		 */
		public String weatherText() {
			if (weather_string[0].equals(weather_string[1])) {
				return weather_string[0];
			}
			return weather_string[0] + "转" + weather_string[1];
		}
	}
	public @JsonField @JsonNullable Weather[] weather;
	@Override
	public void onJsonLoaded(JSONObject jsonObject) throws JSONException {
		JSONArray names = jsonObject.names();
		// An object with no keys yields an empty array, not null.
		if (names == null) {
			weather = new Weather[0];
			return;
		}
		// Keys look like 2014/05/01 and are read as midnight in GMT+8.
		SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");
		df.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		weather = new Weather[names.length()];
		try {
			for (int i = 0; i < names.length(); ++i) {
				weather[i] = fromJson(jsonObject.getJSONArray(names.getString(i))
						.getJSONObject(0), Weather.class);
				weather[i].date = df.parse(names.getString(i));
			}
		} catch (ParseException e) {
			// A key that is not a date is rethrown as a JSONException, so callers only handle one
			// error type.
			throw new JSONException("date format error");
		}
		Arrays.sort(weather, new WeatherDateComparator(this));
	}
}
