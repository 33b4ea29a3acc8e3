/*
 * Holds a required nested sms object whose single required field is content.
 */
package cc.ixraria.android_app.app.json;

public class SubItinerarySms extends JsonObject {

	@JsonField
	public Sms sms;

	public static class Sms extends JsonObject {
		@JsonField
		public String content;
	}
}
