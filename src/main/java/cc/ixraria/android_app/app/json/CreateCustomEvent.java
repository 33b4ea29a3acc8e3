/*
 * Describes a custom activity to be created: its itinerary, time, place, name, address and
 * coordinates.
 */
package cc.ixraria.android_app.app.json;

import java.util.Date;

public class CreateCustomEvent extends CreateTrip {
	@JsonField
	public String itinerary;
	@JsonField(format = "yyyy-MM-dd'T'HH:mm:ss", timeZone = "GMT+8")
	public Date activity_time;
	@JsonField
	public String activity_place;
	@JsonField
	public String activity_name;
	@JsonField
	public String activity_address;
	/**
	 * These coordinates are boxed Doubles, so they can be left null.
	 */
	@JsonField
	public Double activity_lat;
	@JsonField
	public Double activity_lng;
}
