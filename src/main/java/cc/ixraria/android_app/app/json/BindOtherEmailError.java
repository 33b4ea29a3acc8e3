/*
 * Reads an email-binding error whose message sits under a nested userbindemail object.
 */
package cc.ixraria.android_app.app.json;

public class BindOtherEmailError extends JsonTypedObject {
	public static class UserBindEmail extends JsonTypedObject {
		@JsonField
		public String msg;
	}
	@JsonField
	public UserBindEmail userbindemail;
}
