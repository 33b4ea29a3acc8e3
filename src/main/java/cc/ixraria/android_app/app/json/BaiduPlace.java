/*
 * Holds one place result with a name, an address and a nested location object. Its latitude and
 * longitude are primitive doubles, so they are not marked nullable.
 */
package cc.ixraria.android_app.app.json;

public class BaiduPlace extends JsonTypedObject {
	public static class Location extends JsonTypedObject {
		@JsonField
		public double lat;
		@JsonField
		public double lng;
	}
	@JsonField
	public String name;
	@JsonField
	public String address;
	@JsonField
	public Location location;
}
