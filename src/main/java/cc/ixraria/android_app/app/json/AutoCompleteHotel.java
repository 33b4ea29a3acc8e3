/*
 * Holds one hotel autocomplete entry: a required name and nullable address, phone, coordinates and
 * numeric id.
 */
package cc.ixraria.android_app.app.json;

public class AutoCompleteHotel extends JsonTypedObject {
	@JsonField
	public String name;
	/**
	 * The address starts as an empty string.
	 */
	@JsonField
	public @JsonNullable String addr = "";
	@JsonField
	public @JsonNullable String phone;
	@JsonField
	public @JsonNullable Double lat;
	@JsonField
	public @JsonNullable Double lng;
	@JsonField
	public @JsonNullable Integer id;
}
