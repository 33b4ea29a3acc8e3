/*
 * Describes an itinerary to be created; its dates are plain strings rather than formatted Date
 * fields.
 */
package cc.ixraria.android_app.app.json;

public class CreateItinerary extends JsonTypedObject {
	@JsonField
	public String dest_city;
	@JsonField
	public String start_date;
	@JsonField
	public String end_date;
	@JsonField
	public String description;
}
