/*
 * One day's weather for a city: a required weather code, two descriptions and exactly two
 * temperatures.
 */
package cc.ixraria.android_app.app.json;

import java.util.Date;

public class Weather extends JsonObject {

	@JsonField(timeZone = "GMT+8", optional = true)
	public Date date;
	@JsonField
	public int weather;
	@JsonField
	public String[] weather_string;
	@JsonField(optional = true)
	public String quality;
	@JsonField(optional = true)
	public String AQI;
	@JsonField(optional = true)
	public int id;
	@JsonField(arraySize = 2)
	public int[] temp;
	/**
	 * Returns the description once when both match, e.g. [A, A] gives A, otherwise A转B.
	 */
	public String getDescription() {
		if (weather_string[0].equals(weather_string[1]))
			return weather_string[0];
		return weather_string[0] + "转" + weather_string[1];
	}
}
