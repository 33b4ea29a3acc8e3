/*
 * Holds process-wide state in static fields; onCreate assigns instance, which tasks and
 * reportError use as the context. saveItinerary writes each itinerary's toString text to a file
 * named by its id under CacheDirs.getItineraryDir, saveMeta writes the list's meta file beside
 * them, and reminders are scheduled on each save. The delete and clear methods remove those files
 * and the route caches. loadImage and reportError are shared helpers.
 */
package cc.ixraria.android_app.app;

import android.accounts.Account;
import android.app.Application;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import cc.ixraria.android_app.app.icon.RoutePlanner;
import cc.ixraria.android_app.app.json.Itinerary;
import cc.ixraria.android_app.app.json.ItineraryList;
import cc.ixraria.android_app.app.task.ImageLoadTask;
import cc.ixraria.android_app.app.util.CacheDirs;

import com.baidu.mapapi.model.LatLng;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The application: its context for the tasks, the itineraries in memory and their disk cache
 * (the files that ItineraryListTask.loadFromDisk reads).
 */
public class IxrariaApp extends Application {
    /**
     * Null before onCreate runs; reportError checks for that, but the other static users do not.
     */
    public static IxrariaApp instance;
    // null until loaded
    public static ItineraryList cachedItineraries;
    // appWidgetId to the id of the itinerary that widget shows.
    public static Map<Integer, Integer> widgetItineraryIds = new HashMap<Integer, Integer>();
    // The last location a route screen got, or null.
    public static LatLng lastLocation;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static void reportError(Object source, Throwable e) {
        Log.e("IxrariaApp", String.valueOf(source), e);
        if (instance != null) {
            MobclickAgent.reportError(instance, e);
        }
    }

    public SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    public Account getAccount() {
        // Built fresh from the accountName preference on each call, with a fixed account type.
        return new Account(PreferenceManager.getDefaultSharedPreferences(this).getString("accountName", ""), "ixraria.cc");
    }

    public void requestCalendarSync(Bundle extras) {
        // Requests nothing unless the sync_calendar preference is on, and it defaults to off.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("sync_calendar", false)) {
            ContentResolver.requestSync(getAccount(), "com.android.calendar", extras);
        }
    }

    public void saveItinerary(Itinerary itinerary) {
        // The file is named by the id, so saving the same id again overwrites the older copy.
        write(new File(CacheDirs.getItineraryDir(this), String.valueOf(itinerary.id)), itinerary.toString());
        // Each stored hotel stay and activity gets its reminder (AlarmReciever).
        for (Itinerary.HotelStay hotelStay : itinerary.hotelstay)
            AlarmReciever.scheduleHotelNotification(this, itinerary, hotelStay);
        for (Itinerary.CustomActivity activity : itinerary.customactivity)
            AlarmReciever.scheduleActivityNotification(this, itinerary, activity);
    }

    public void saveItineraries(ItineraryList itineraryList) {
        for (Itinerary itinerary : itineraryList.objects) {
            saveItinerary(itinerary);
        }
        // The meta file is written only after every itinerary in the list has been saved.
        saveMeta(itineraryList.meta);
    }

    public void saveMeta(ItineraryList.Meta meta) {
        write(new File(CacheDirs.getItineraryDir(this), "meta"), meta.toString());
    }

    public void deleteItinerary(int id) {
        // Deletes only the itinerary file; its route cache stays until clearItinerary runs.
        new File(CacheDirs.getItineraryDir(this), String.valueOf(id)).delete();
    }

    // The files kept beside an itinerary: its route cache.
    public void clearItinerary(int id) {
        deleteTree(RoutePlanner.routeCacheDir(this, id));
    }

    // The files kept for one item: the routes planned to it. Its contacts stay, so that an edit keeps them.
    public void removeSubItineraryFiles(int itineraryId, Itinerary.SubItinerary subItinerary) {
        // Deletes the whole route cache of itineraryId; subItinerary does not narrow what is
        // removed.
        clearItinerary(itineraryId);
    }

    // Drops every itinerary file; the list is fetched again.
    public void clearCache() {
        // Deletes the directory itself along with every itinerary file and the meta file.
        deleteTree(CacheDirs.getItineraryDir(this));
    }

    /**
     * Shows placeholderRes, then the image at url, sized for the view's layout width and height.
     * A null or empty url keeps the placeholder. A view reused for another url meanwhile is left
     * alone.
     */
    public void loadImage(final String url, final ImageView view, int placeholderRes) {
        view.setImageResource(placeholderRes);
        // The tag records the url this view now expects. If the view is bound to url A and then B,
        // A's late bitmap fails the equals check in display and only B's is shown.
        view.setTag(url);
        if (url == null || url.length() == 0)
            return;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Sizes come straight from the layout params, so WRAP_CONTENT and MATCH_PARENT arrive as
        // the negative constants -2 and -1.
        new ImageLoadTask(this, url, params.width, params.height) {
            @Override
            protected void display(Bitmap bitmap) {
                if (url.equals(view.getTag()))
                    view.setImageBitmap(bitmap);
            }
        }.execute();
    }

    static void deleteTree(File file) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion;
        // children are deleted before their directory.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    /**
     * Failures are reported, not thrown, so callers cannot tell whether the file was written.
     * FileWriter uses the platform default charset.
     */
    static void write(File file, String text) {
        try {
            FileWriter writer = new FileWriter(file);
            try {
                writer.write(text);
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            reportError("write " + file, e);
        }
    }
}
