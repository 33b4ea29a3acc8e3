/*
 * Holds one airport autocomplete entry whose single string field, value, is mapped from JSON.
 */
package cc.ixraria.android_app.app.json;

public class AutoCompleteAirport extends JsonTypedObject {
	@JsonField
	public String value;
}
