/*
 * Static lookups for showing flights. It maps two-letter carrier codes to airline names, filled
 * once when the class loads, and gives the icon to show for a carrier.
 */
package cc.ixraria.android_app.app.util;

import cc.ixraria.android_app.app.R;

import java.util.HashMap;

public class AirlineTables {
    /**
     * Two-letter codes, the first two characters of a flight number, to airline names. Keys are
     * upper case.
     */
    public static HashMap<String, String> airlineNames = new HashMap<String, String>();

    static {
        // get returns null for a code not listed here, including a lower-case "ca", so callers
        // must handle a missing name.
        airlineNames.put("CA", "中国国航");
        airlineNames.put("MU", "东方航空");
        airlineNames.put("CZ", "南方航空");
        airlineNames.put("HU", "海南航空");
        airlineNames.put("FM", "上海航空");
        airlineNames.put("MF", "厦门航空");
        airlineNames.put("ZH", "深圳航空");
        airlineNames.put("3U", "四川航空");
        airlineNames.put("SC", "山东航空");
        airlineNames.put("HO", "吉祥航空");
        airlineNames.put("9C", "春秋航空");
        airlineNames.put("KN", "中国联航");
    }

    // The resources hold no airline logos, so every airline shows the flight icon.
    public static int getLogo(String code) {
        return R.drawable.flight_small;
    }
}
