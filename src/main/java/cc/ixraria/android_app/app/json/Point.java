/*
 * Latitude/longitude pair. create builds one directly in code, while parsing requires both lat and
 * lng.
 */
package cc.ixraria.android_app.app.json;

public class Point extends JsonTypedObject {

    public static Point create(double lat, double lng) {
        Point point = new Point();
        point.lat = lat;
        point.lng = lng;
        return point;
    }

    @JsonField
    public double lat;

    @JsonField
    public double lng;
}
