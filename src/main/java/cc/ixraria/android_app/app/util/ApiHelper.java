package cc.ixraria.android_app.app.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The backend's URLs. Callers append "&api_key=..&username=..", so every built URL carries a query.
 */
public class ApiHelper {
    static final String API_HOST = "https://travel.example";

    // A resource_uri such as "/trip/api/trip_api/itinerary/42/".
    public static String buildUrl(String resourcePath) {
        return API_HOST + resourcePath + "?version=1.4.1&platform=android";
    }

    public static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "utf-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
