/*
 * Plain geographic math on latitude and longitude in degrees: haversine gives the central angle,
 * and distanceKm scales it by the Earth's mean radius. The other methods test a point for the
 * unset value and shift Baidu coordinates into GCJ-02.
 */
package cc.ixraria.android_app.app.util;

import android.util.Pair;

import cc.ixraria.android_app.app.json.Point;

public class GeoUtils {
    static final double EARTH_RADIUS_KM = 6371.0;
    static final double X_PI = Math.PI * 3000.0 / 180.0;

    // Great-circle distance by the haversine formula.
    public static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        return haversine(lat1, lng1, lat2, lng2) * EARTH_RADIUS_KM;
    }

    // The central angle between the two points, in radians.
    public static double haversine(double lat1, double lng1, double lat2, double lng2) {
        // Differences are converted to radians before the trigonometry; the inputs stay in
        // degrees.
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        // a is the squared half-chord between the points, between 0 for the same point and 1 for
        // antipodes.
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // The atan2 form keeps precision for points very close together.
        return 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // A point the server left unset.
    public static boolean isZeroPoint(Point point) {
        // A real point at latitude 0, longitude 0 would also count as unset.
        return point.lat == 0 && point.lng == 0;
    }

    // Baidu's BD-09 coordinates to GCJ-02; takes and returns (lng, lat).
    public static Pair<Double, Double> offsetCoordinate(double lng, double lat) {
        double x = lng - 0.0065;
        double y = lat - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
        return new Pair<Double, Double>(z * Math.cos(theta), z * Math.sin(theta));
    }
}
