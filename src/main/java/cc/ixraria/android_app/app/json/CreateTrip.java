/*
 * Base for booking requests, adding an optional currency and total price that start as null.
 */
package cc.ixraria.android_app.app.json;

public class CreateTrip extends JsonTypedObject {
	@JsonField
	public String currency = null;
	@JsonField
	public Double total_price = null;
}
