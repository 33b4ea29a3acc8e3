/*
 * Builds backend URLs and encodes parameters. Every address passes through rewrite, so one system
 * property can point the whole app at another server.
 */
package cc.ixraria.android_app.app.util;

import cc.ixraria.android_app.app.R;
import cc.ixraria.android_app.app.json.Currency;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The backend's URLs. Callers append "&api_key=..&username=..", so every built URL carries a query.
 */
public class ApiHelper {
    static final String API_HOST = "https://travel.example";

    // The entry for CNY in assets/defaultCurrencyList.json; rate_to_rmb is per 100 units.
    public static Currency defaultCurrency = new Currency(1, "/currency/api/v1/current/1/", "CNY", "人民币", 100);

    // Weather icons by weather code - 1 (codes start at 1, as the server's weather_codes.tsv).
    public static int[] weatherIcons = {R.drawable.weather_1, R.drawable.weather_2, R.drawable.weather_3,
            R.drawable.weather_4, R.drawable.weather_5, R.drawable.weather_6, R.drawable.weather_7,
            R.drawable.weather_8, R.drawable.weather_9, R.drawable.weather_10};

    // A resource_uri such as "/trip/api/trip_api/itinerary/42/".
    public static String buildUrl(String resourcePath) {
        // The query is appended directly, so resourcePath must not carry a query of its own.
        return rewrite(API_HOST + resourcePath + "?version=1.4.1&platform=android");
    }

    /**
     * With the system property "ixraria.server" set (for example "http://127.0.0.1:8765"), the
     * scheme and host of url are replaced by it and path and query are kept. Unset, or for a url
     * without a scheme, url is returned as it is.
     */
    public static String rewrite(String url) {
        String server = System.getProperty("ixraria.server");
        int host = url.indexOf("://");
        if (server == null || host < 0)
            return url;
        int path = host + 3;
        while (path < url.length() && "/?#".indexOf(url.charAt(path)) < 0)
            path++;
        // With nothing after the host, path reaches the end of url and only server is returned.
        return server + url.substring(path);
    }

    public static String encodeParam(String value) {
        try {
            // Spaces become '+', and non-ASCII characters are percent-encoded as UTF-8 bytes; for
            // example, "a b" gives "a+b".
            return URLEncoder.encode(value, "utf-8");
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this branch is not taken in practice; if it were, the
            // raw value would be returned.
            return value;
        }
    }
}
