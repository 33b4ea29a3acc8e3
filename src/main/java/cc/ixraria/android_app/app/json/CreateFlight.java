/*
 * Describes a flight booking to be created, with reservation, itinerary, flight number, passenger,
 * both times and both airports given as strings.
 */
package cc.ixraria.android_app.app.json;

import java.util.Date;

public class CreateFlight extends CreateTrip {
	@JsonField
	public String reservation;
	@JsonField
	public String itinerary;
	@JsonField
	public String flight_number;
	@JsonField
	public String passenger;
	/**
	 * Times use the seconds-precision pattern in GMT+8.
	 */
	@JsonField(format = "yyyy-MM-dd'T'HH:mm:ss", timeZone = "GMT+8")
	public Date depart_time;
	@JsonField(format = "yyyy-MM-dd'T'HH:mm:ss", timeZone = "GMT+8")
	public Date arrival_time;
	@JsonField
	public String depart_airport;
	@JsonField
	public String arrival_airport;
}
