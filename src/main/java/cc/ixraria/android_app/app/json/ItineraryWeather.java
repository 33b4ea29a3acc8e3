/*
 * Parses itinerary weather where result is a JSON object keyed by date, each date mapping city
 * names to weather objects, into an array of Result entries ordered by date.
 */
package cc.ixraria.android_app.app.json;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItineraryWeather extends JsonObject {

	@JsonField(optional = true) public Result[] result;
	
	@Override
	public void onParse(JSONObject root) throws JSONException {
		// The optional result field stays null when the reflective pass cannot map this JSON
		// object onto an array, so each date entry is reshaped into {date, city_weathers:[{city,
		// weather}]} and parsed through fromJson.
		if (result == null) {
			JSONObject result = root.getJSONObject("result");
			this.result = new Result[result.length()];
			Iterator<String> dates = result.keys();
			for (int date_n = 0; dates.hasNext(); ++date_n) {
				String date = dates.next();
				this.result[date_n] = new Result();
				JSONObject json = new JSONObject();
				json.put("date", date);
				JSONArray city_weathers = new JSONArray();
				JSONObject cities = result.getJSONObject(date);
				Iterator<String> city_names = cities.keys();
				while (city_names.hasNext()) {
					String city = city_names.next();
					JSONObject json_city = new JSONObject();
					json_city.put("city", city);
					json_city.put("weather", cities.getJSONObject(city));
					city_weathers.put(json_city);
				}
				json.put("city_weathers", city_weathers);
				this.result[date_n] = JsonObject.fromJson(json, Result.class);
			}
			// JSONObject keys have no guaranteed order, so entries are sorted by parsed date; date
			// is required in Result, so no entry reaches the comparator without one.
			Arrays.sort(this.result, new ResultComparator());
		}
	}
	
	private class ResultComparator implements Comparator<Result> {

		@Override
		public int compare(Result lhs, Result rhs) {
			return lhs.date.compareTo(rhs.date);
		}
		
	}
	
	public static class Result extends JsonObject {
		@JsonField(dateFormat = "yyyy-MM-dd", timeZone = "GMT+8")
		public Date date;
		@JsonField
		public CityWeather[] city_weathers;
		
		public static class CityWeather extends JsonObject {
			@JsonField
			public String city;
			@JsonField
			public Weather weather;
		}
	}
}
