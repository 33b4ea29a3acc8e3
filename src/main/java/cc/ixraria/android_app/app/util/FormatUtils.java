/*
 * Turns raw seconds and metres into the app's Chinese duration and distance labels, taking the
 * longer formats from string resources.
 */
package cc.ixraria.android_app.app.util;

import android.content.Context;

import cc.ixraria.android_app.app.R;

public class FormatUtils {
    // "1小时20分钟", or "20分钟" under an hour.
    public static String formatDuration(Context context, int seconds) {
        // Integer division drops leftover seconds: 4799 s gives 79 minutes, which is shown as 1
        // hour 19 minutes.
        int minutes = seconds / 60;
        if (minutes >= 60)
            return context.getString(R.string.timecost_format, minutes / 60, minutes % 60);
        return context.getString(R.string.timecost_format_short, minutes);
    }

    // "850米", or "12.3公里" from a kilometre on.
    public static String formatDistance(Context context, int meters) {
        if (meters >= 1000)
            return context.getString(R.string.distance_label, meters / 1000.0);
        return meters + "米";
    }
}
