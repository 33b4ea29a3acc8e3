/*
 * Describes a car rental to be created, with reservation, itinerary, car type and the pickup and
 * dropoff places and times. Currency and price come from CreateTrip.
 */
package cc.ixraria.android_app.app.json;

import java.util.Date;

public class CreateCarrental extends CreateTrip {
	@JsonField
	public String reservation;
	@JsonField
	public String itinerary;
	@JsonField
	public String cartype;
	@JsonField
	public String pickup;
	/**
	 * Pickup and dropoff times are written to the second in GMT+8, for example
	 * 2014-05-01T09:00:00.
	 */
	@JsonField(format = "yyyy-MM-dd'T'HH:mm:ss", timeZone = "GMT+8")
	public Date pickup_time;
	@JsonField
	public String dropoff;
	@JsonField(format = "yyyy-MM-dd'T'HH:mm:ss", timeZone = "GMT+8")
	public Date dropoff_time;
}
