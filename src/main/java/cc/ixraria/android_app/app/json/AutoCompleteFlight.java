/*
 * Holds one flight autocomplete entry: the flight number, departure and arrival times, and both
 * airports as nested objects with a code and a short name.
 */
package cc.ixraria.android_app.app.json;

import java.util.Date;

public class AutoCompleteFlight extends JsonTypedObject {
	public static class Airport extends JsonTypedObject {
		@JsonField
		public String code;
		@JsonField
		public String short_name;
	}
	@JsonField
	public String number;
	/**
	 * Both times are read in the GMT+8 zone to minute precision, for example 2014-05-01 08:30.
	 */
	@JsonField(format = "yyyy-MM-dd HH:mm", timeZone = "GMT+8")
	public Date depart_time;
	@JsonField(format = "yyyy-MM-dd HH:mm", timeZone = "GMT+8")
	public Date arrival_time;
	@JsonField
	public Airport depart_airport;
	@JsonField
	public Airport arrival_airport;
}
