/*
 * Request body for one traffic leg within an itinerary. It carries a name plus departure and
 * arrival place, address, coordinates and time, with both times written as yyyy-MM-dd'T'HH:mm:ss
 * in GMT+8.
 */
package cc.ixraria.android_app.app.json;

import java.util.Date;

public class CreateTrafficEvent extends CreateTrip {

	@JsonField
	public String itinerary;
	@JsonField
	public String name;
	@JsonField
    public String depart_place;
	@JsonField
    public String depart_address;
	@JsonField
	public Double depart_lat;
	@JsonField
	public Double depart_lng;
	@JsonField(format = "yyyy-MM-dd'T'HH:mm:ss", timeZone = "GMT+8")
    public Date depart_time;
	
	@JsonField
    public String arrival_place;
	@JsonField
    public String arrival_address;
	@JsonField
	public Double arrival_lat;
	@JsonField
	public Double arrival_lng;
	@JsonField(format = "yyyy-MM-dd'T'HH:mm:ss", timeZone = "GMT+8")
    public Date arrival_time;
	
}
