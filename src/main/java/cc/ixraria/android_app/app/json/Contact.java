/*
 * Holds one contact as a name and a phone number string.
 */
package cc.ixraria.android_app.app.json;

public class Contact extends JsonTypedObject {
	@JsonField
	public String name;
	@JsonField
	public String phone;
}
