/*
 * Place result with an address, a name and a coordinate pair nested under geometry.location. None
 * of its fields is nullable, so a result lacking any of them fails to parse.
 */
package cc.ixraria.android_app.app.json;

public class GooglePlace extends JsonTypedObject {
    @JsonField
    public String formatted_address;
    @JsonField
    public Geometry geometry;
    @JsonField
    public String name;

    public static class Geometry extends JsonTypedObject {
        @JsonField
        public Location location;

        public static class Location extends JsonTypedObject {
            /**
             * A whole-number JSON value such as 31 is widened to 31.0.
             */
            @JsonField
            public double lat;
            @JsonField
            public double lng;
        }
    }
}
