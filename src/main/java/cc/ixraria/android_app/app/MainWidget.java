/*
 * Drives home-screen widgets that each show one itinerary: the destination city, a schedule list
 * served by MainWidgetListViewService, and a weather area handed to WidgetWeatherTask. Refreshes
 * come either from the system's onUpdate, which redraws a widget at most once per shifted day, or
 * from broadcasts carrying the updateIdsExtra array, which redraw the listed widgets at once.
 * updateWidget picks the itinerary: pendingItineraryId when it is set, else the minimum under
 * ItineraryDateComparator of the cached itineraries that pass EndDateNotBeforeFilter, else a
 * network task. showItinerary records the choice in IxrariaApp.widgetItineraryIds, which the list
 * service reads to know what to display.
 */
package cc.ixraria.android_app.app;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import cc.ixraria.android_app.app.json.Itinerary;
import cc.ixraria.android_app.app.json.ItineraryList;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TimeZone;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MainWidget extends AppWidgetProvider {
    
    /**
     * The presence of this extra marks broadcasts sent by this class's static helpers; onReceive
     * handles them directly instead of passing them to the base class.
     */
    static String updateIdsExtra = "cc.ixraria.android_app.app.MainWidget.UPDATE_IDS";
    
    /**
     * Widget id to the day of year it was last redrawn in onUpdate; kept only in memory, so after
     * the process restarts the next onUpdate redraws every widget.
     */
    static HashMap<Integer, Integer> widgetDays = new HashMap<Integer, Integer>();
    /**
     * When nonzero, every widget update shows this itinerary in place of the automatic choice.
     */
    static int pendingItineraryId = 0;
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // Widgets named in the extra are redrawn at once, bypassing onUpdate's once-per-day check;
        // other broadcasts follow the normal AppWidgetProvider dispatch.
        if (intent.hasExtra(updateIdsExtra)) {
            for (int id : intent.getExtras().getIntArray(updateIdsExtra)) {
                updateWidget(context, AppWidgetManager.getInstance(context), id);
            }
        } else {
            super.onReceive(context, intent);
        }
    }
    
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Day of year in GMT+8 shifted back 11 hours; each widget refreshes once per such day
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        // Example: 10:00 on day 100 in GMT+8 becomes 23:00 on day 99, so the day value changes at
        // 11:00 GMT+8 rather than at midnight.
        calendar.add(Calendar.HOUR, -11);
        final int currentDay = calendar.get(Calendar.DAY_OF_YEAR);
        for (int widgetId : appWidgetIds) {
            // A widget not yet recorded, or last drawn on a different day, is recorded with
            // today's value and redrawn.
            if (!widgetDays.containsKey(widgetId) || currentDay != widgetDays.get(widgetId)) {
                widgetDays.put(widgetId, currentDay);
                updateWidget(context, appWidgetManager, widgetId);
            }
        }
    }
    
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int widgetId : appWidgetIds) {
            // Deleted widgets are dropped from the per-day record.
            widgetDays.remove(widgetId);
        }
    }
    
    /**
     * widgetItineraryIds maps widget id to the itinerary that widget shows. Only the first widget
     * found showing itinId is refreshed.
     */
    public static void updateWidgetForItinerary(int itinId) {
        for (Map.Entry<Integer, Integer> entry : IxrariaApp.widgetItineraryIds.entrySet()) {
            if (entry.getValue() != itinId) continue;
            int widgetId = entry.getKey();
            // Targeted explicitly at this class, so onReceive sees the extra and redraws the
            // widget immediately.
            Intent intent = new Intent("android.appwidget.action.APPWIDGET_UPDATE");
            intent.setClass(IxrariaApp.instance, MainWidget.class);
            intent.putExtra(updateIdsExtra, new int[] { widgetId });
            IxrariaApp.instance.sendBroadcast(intent);
            break;
        }
    }
    
    /**
     * Redraws every widget of this provider at once through onReceive; with no widgets the array
     * is empty and onReceive's loop does nothing.
     */
    public static void updateAllWidgets() {
        int[] allWidgets = AppWidgetManager
                .getInstance(IxrariaApp.instance)
                .getAppWidgetIds(new ComponentName(IxrariaApp.instance, MainWidget.class));
        Intent intent = new Intent("android.appwidget.action.APPWIDGET_UPDATE");
        intent.setClass(IxrariaApp.instance, MainWidget.class);
        intent.putExtra(updateIdsExtra, allWidgets);
        IxrariaApp.instance.sendBroadcast(intent);
    }
    
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String username = prefs.getString("username", "");
        String apiKey = prefs.getString("api_key", "");
        // The stored username and key are used only by the network task; each defaults to an empty
        // string when missing.
        if (pendingItineraryId != 0) {
            showItineraryById(context, appWidgetManager, widgetId, pendingItineraryId);
        } else if (IxrariaApp.cachedItineraries != null) {
            updateWidgetWithList(context, appWidgetManager, widgetId, IxrariaApp.cachedItineraries);
        } else {
            new WidgetItineraryTask(context, username, apiKey, context, appWidgetManager, widgetId).execute();
        }
    }
    
    static void updateWidgetWithList(Context context, AppWidgetManager appWidgetManager, int widgetId, ItineraryList itineraryList) {
        long now = new Date().getTime();
        com.google.common.collect.Ordering itineraryOrdering = com.google.common.collect.Ordering.from(new ItineraryDateComparator());
        try {
            // Ordering.min throws NoSuchElementException when the filter leaves nothing, which is
            // the case handled below; the raw Ordering type is why the result needs a cast.
            Itinerary firstItinerary = (Itinerary) itineraryOrdering.min(
                    com.google.common.collect.Iterables.filter(Arrays.asList(itineraryList.objects), new EndDateNotBeforeFilter(now)));
            showItinerary(context, appWidgetManager, widgetId, firstItinerary);
        } catch (NoSuchElementException e) {
            // no matching itinerary; leave the widget unchanged
        }
    }
    
    static void showItinerary(Context context, AppWidgetManager appWidgetManager, int widgetId, Itinerary itinerary) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.main_widget);
        
        rv.setTextViewText(R.id.city, itinerary.dest_city);
        Intent serviceIntent = new Intent(context, MainWidgetListViewService.class);
        // The widget id travels as the scheme-specific part, which onGetViewFactory parses back,
        // and the current time as the fragment makes each call's intent differ from the previous
        // one.
        serviceIntent.setData(Uri.fromParts("content", String.valueOf(widgetId), String.valueOf(new Date().getTime())));
        // Recorded before the adapter is attached, because the list factory looks up the itinerary
        // for a widget id in this map.
        IxrariaApp.widgetItineraryIds.put(widgetId, itinerary.id);
        // API 14 and later take the two-argument setRemoteAdapter; API 11 to 13 need the form that
        // also takes the widget id.
        if (Build.VERSION.SDK_INT >= 14) {
            rv.setRemoteAdapter(R.id.list, serviceIntent);
        } else if (Build.VERSION.SDK_INT >= 11) {
            rv.setRemoteAdapter(widgetId, R.id.list, serviceIntent);
        }
        // The weather area starts hidden on every redraw.
        rv.setViewVisibility(R.id.weather, View.GONE);
        // Request codes 0 and 1 keep the list template and the weather click as separate
        // PendingIntents, and the widget id in their data keeps each widget's apart.
        // FLAG_UPDATE_CURRENT replaces their id extra on each call.
        Uri widgetUri = Uri.fromParts("widget", String.valueOf(widgetId), null);
        rv.setPendingIntentTemplate(R.id.list, PendingIntent.getActivity(context, 0,
                new Intent(context, ItineraryDetailActivity.class).setData(widgetUri)
                    .putExtra("id", String.valueOf(itinerary.id)),
                PendingIntent.FLAG_UPDATE_CURRENT
        ));
        rv.setOnClickPendingIntent(R.id.weather, PendingIntent.getActivity(context, 1,
                new Intent(context, ItineraryDetailActivity.class).setData(widgetUri)
                    .putExtra("id", String.valueOf(itinerary.id)),
                PendingIntent.FLAG_UPDATE_CURRENT
        ));
        // The views are pushed to the widget before the weather task starts, so the city and list
        // show without waiting on it.
        appWidgetManager.updateAppWidget(widgetId, rv);
        new WidgetWeatherTask(itinerary.dest_city_info.id, true, context, itinerary, appWidgetManager, widgetId).execute();
    }
    
    /**
     * Searches the cached list for the id; only when there is no cache or no match does it start
     * WidgetItineraryUpdateTask with the id as a string.
     */
    static void showItineraryById(Context context, AppWidgetManager appWidgetManager, int widgetId, int itinId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String username = prefs.getString("username", "");
        String apiKey = prefs.getString("api_key", "");
        if (IxrariaApp.cachedItineraries != null && IxrariaApp.cachedItineraries.objects != null) {
            for (Itinerary itin : IxrariaApp.cachedItineraries.objects) {
                if (itin.id == itinId) {
                    showItinerary(context, appWidgetManager, widgetId, itin);
                    return;
                }
            }
        }
        new WidgetItineraryUpdateTask(context, username, apiKey, String.valueOf(itinId), false, context, appWidgetManager, widgetId).execute();
    }
    
}
