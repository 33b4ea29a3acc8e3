/*
 * Lists bound email accounts under objects. Each entry gives its address, a success flag, an
 * auto-scan flag, a resource URI and an optional last check time.
 */
package cc.ixraria.android_app.app.json;

import java.util.Date;

public class BindedEmail extends JsonTypedObject {
	public static class EmailEntry extends JsonTypedObject {
		@JsonField
		public int success;
		@JsonField
		public String resource_uri;
		/**
		 * The check time uses an ISO-style pattern in GMT+8 and may be null.
		 */
		@JsonField(format = "yyyy-MM-dd'T'HH:mm:ss", timeZone = "GMT+8")
		public @JsonNullable Date last_check_time;
		@JsonField
		public String emailAddr;
		@JsonField
		public int auto_scan;
	}
	@JsonField
	public EmailEntry[] objects;
}
