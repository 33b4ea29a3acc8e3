/*
 * Holds one place autocomplete entry: a name, an address and optional boxed coordinates.
 */
package cc.ixraria.android_app.app.json;

public class AutoCompletePlace extends JsonTypedObject {
	@JsonField
	public String name;
	@JsonField
	public String address;
	@JsonField
	public @JsonNullable Double lat;
	@JsonField
	public @JsonNullable Double lng;
}
