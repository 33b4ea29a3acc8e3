/*
 * Request body for changing a hotel stay's address, coordinates and phone number.
 */
package cc.ixraria.android_app.app.json;

public class EditHotelAddressRequest extends JsonTypedObject {
	@JsonField public String hotel_addr;
	@JsonField public Double hotel_lat;
	@JsonField public Double hotel_lng;
	@JsonField public String hotel_phone;
	@JsonField public String hotelstay;
}
