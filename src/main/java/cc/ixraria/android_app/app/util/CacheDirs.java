/*
 * Maps each kind of cached data to a name under the context's cache dir. Every getter except the
 * currency one goes through getDir, which creates the folder on each call, so callers can write
 * into the returned folder at once.
 */
package cc.ixraria.android_app.app.util;

import android.content.Context;

import java.io.File;

/**
 * The app's cache folders, each under the context's cache dir and created when asked for.
 */
public class CacheDirs {
    public static File getDir(Context context, String name) {
        File dir = new File(context.getCacheDir(), name);
        // The result of mkdirs is not checked; it is also false when the folder already exists.
        dir.mkdirs();
        return dir;
    }

    // "meta" plus one file per itinerary id.
    public static File getItineraryDir(Context context) {
        return getDir(context, "itinerary");
    }

    // A file, not a folder: CurrencyListTask reads and writes the currency list in it.
    public static File getCurrencyDir(Context context) {
        return new File(context.getCacheDir(), "currency");
    }

    public static File getRouteDir(Context context) {
        return getDir(context, "route");
    }

    // "<yyyy-MM-dd>_<train number>" files, one per train and day.
    public static File getTrainlineDir(Context context) {
        return getDir(context, "trainline");
    }

    // The same folder ImageLoadTask caches downloads in.
    public static File getImageDir(Context context) {
        return getDir(context, "image");
    }

    // The WebView's application cache.
    public static File getWebDir(Context context) {
        return getDir(context, "web");
    }
}
