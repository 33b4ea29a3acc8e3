/*
 * Describes a hotel booking to be created: the hotel's identity and location, the stay dates, room
 * details and check-in and check-out time limits.
 */
package cc.ixraria.android_app.app.json;

import java.util.Date;

public class CreateHotel extends CreateTrip {
	@JsonField
	public String reservation;
	@JsonField
	public String itinerary;
	@JsonField
	public String hotel_name;
	@JsonField
	public String hotel_phone;
	@JsonField
	public String hotel_addr;
	/**
	 * Stay dates use a slash-separated day-only pattern, for example 2014/05/01.
	 */
	@JsonField(format = "yyyy/MM/dd", timeZone = "GMT+8")
	public Date checkin_date;
	@JsonField(format = "yyyy/MM/dd", timeZone = "GMT+8")
	public Date checkout_date;
	@JsonField
	public String room_type;
	/**
	 * The room count is sent as a string, not a number.
	 */
	@JsonField
	public String number_of_rooms;
	/**
	 * These three fields use only hour, minute and second, so their calendar date part is not
	 * meaningful.
	 */
	@JsonField(format = "HH:mm:ss", timeZone = "GMT+8")
	public Date earliest_checkin_time;
	@JsonField(format = "HH:mm:ss", timeZone = "GMT+8")
	public Date latest_checkin_time;
	@JsonField(format = "HH:mm:ss", timeZone = "GMT+8")
	public Date latest_checkout_time;
	@JsonField
	public Double hotel_lat;
	@JsonField
	public Double hotel_lng;
}
