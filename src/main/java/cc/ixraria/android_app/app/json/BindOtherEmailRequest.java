/*
 * Carries the address, auto-scan flag and optional password for binding another email account.
 */
package cc.ixraria.android_app.app.json;

public class BindOtherEmailRequest extends JsonTypedObject {
	@JsonField
	public String emailAddr;
	@JsonField
	public int auto_scan;
	@JsonField
	public @JsonNullable String password;
}
