/*
 * Serves the rows of the widget's schedule list. onGetViewFactory takes the widget id from the
 * intent data built in MainWidget.showItinerary, and the factory maps it through
 * IxrariaApp.widgetItineraryIds to an itinerary, found in IxrariaApp.cachedItineraries when that
 * list exists or else requested through WidgetListItineraryTask. Each car rental, flight, hotel
 * stay, train trip and custom activity becomes one or two ScheduleEntry rows, sorted with
 * ItemKeyComparator and numbered within their local day so only a day's first row shows its date.
 * loadItinerary runs in the constructor and again on every onDataSetChanged, rebuilding the rows
 * from scratch.
 */
package cc.ixraria.android_app.app;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import cc.ixraria.android_app.app.json.Itinerary;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MainWidgetListViewService extends RemoteViewsService {
    
    /**
     * Reference to the outer service for the inner factory, used for strings, preferences and the
     * package name.
     */
    MainWidgetListViewService service = this;
    
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // For data built as content:id#time, the scheme-specific part is the widget id alone.
        return new ItineraryListFactory(intent.getData().getSchemeSpecificPart());
    }
    
    class ItineraryListFactory implements RemoteViewsFactory {
        
        /**
         * Weekday names come out in Chinese through Locale.CHINA; both formats are shared by all
         * rows, so getViewAt sets their time zone before each use.
         */
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd EEEE", Locale.CHINA);
        SimpleDateFormat timeFormat = new SimpleDateFormat(
                MainWidgetListViewService.this.getString(R.string.event_time_format));
        ArrayList<ScheduleEntry> events = new ArrayList<ScheduleEntry>();
        /**
         * Null when the widget has no recorded itinerary; loadItinerary then does nothing and the
         * list stays empty.
         */
        Integer itineraryId;
        Itinerary itinerary;
        String username;
        String apiKey;
        
        ItineraryListFactory(String widgetId) {
            itineraryId = IxrariaApp.widgetItineraryIds.get(Integer.valueOf(widgetId));
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);
            username = prefs.getString("username", null);
            apiKey = prefs.getString("api_key", null);
            loadItinerary();
        }
        
        void loadItinerary() {
            if (itineraryId != null) {
                // When the cache exists but holds no matching id, itinerary keeps its previous
                // value, which is null on the first load.
                if (IxrariaApp.cachedItineraries != null && IxrariaApp.cachedItineraries.objects != null) {
                    for (Itinerary itin : IxrariaApp.cachedItineraries.objects) {
                        if (itin.id == itineraryId) {
                            itinerary = itin;
                            break;
                        }
                    }
                } else {
                    new WidgetListItineraryTask(this, service, username, apiKey, itineraryId.toString(), false).execute();
                }
                // Cleared before refilling so repeated data-set changes do not duplicate rows.
                events.clear();
                if (itinerary != null) {
                    // Each category adds its rows, and sorting afterwards merges them into one
                    // timeline.
                    for (Itinerary.CarRental item : itinerary.carrental) addCarRental(item);
                    for (Itinerary.FlightTrip item : itinerary.flighttrip) addFlightTrip(item);
                    for (Itinerary.HotelStay item : itinerary.hotelstay) addHotelStay(item);
                    for (Itinerary.TrainTrip item : itinerary.traintrip) addTrainTrip(item);
                    for (Itinerary.CustomActivity item : itinerary.customactivity) addCustomActivity(item);
                    Collections.sort(events, new ItemKeyComparator(this));
                    // Number entries within each local day so only the first one shows the date
                    SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");
                    // Example: rows at 09:00 and 18:00 of one local day and 08:00 the next get day
                    // indexes 0, 1 and 0; the empty starting string never equals a formatted day,
                    // so the first row always gets 0.
                    int dayIndex = -1;
                    String previousDay = "";
                    for (ScheduleEntry entry : events) {
                        // Each row's day is taken in its own time zone, so two rows at the same
                        // instant can fall on different days.
                        dayFormat.setTimeZone(TimeZone.getTimeZone(entry.timeZone));
                        String currentDay = dayFormat.format(entry.time);
                        if (previousDay.equals(currentDay)) {
                            dayIndex++;
                        } else {
                            dayIndex = 0;
                        }
                        entry.dayIndex = dayIndex;
                        previousDay = currentDay;
                    }
                }
            }
        }
        
        /**
         * Pickup and dropoff become two rows, both with times shown in GMT+8.
         */
        void addCarRental(Itinerary.CarRental item) {
            events.add(new ScheduleEntry(
                    String.format(service.getString(R.string.location_format), item.pickup.company, item.pickup.name),
                    getString(R.string.carrental_pickup),
                    item.pickup_time, "GMT+8",
                    item));
            events.add(new ScheduleEntry(
                    String.format(service.getString(R.string.location_format), item.dropoff.company, item.dropoff.name),
                    getString(R.string.carrental_dropoff),
                    item.dropoff_time, "GMT+8",
                    item));
        }
        
        /**
         * Flight rows carry their own time offsets, so departure and arrival show in their local
         * times rather than the fixed GMT+8 used elsewhere.
         */
        void addFlightTrip(Itinerary.FlightTrip item) {
            events.add(new ScheduleEntry(
                    item.depart_airport.airport_name,
                    String.format(service.getString(R.string.flight_depart), item.flight_number),
                    item.departDate, item.depart_time_offset,
                    item));
            events.add(new ScheduleEntry(
                    item.arrival_airport.airport_name,
                    String.format(service.getString(R.string.flight_arrival), item.flight_number),
                    item.arrivalDate, item.arrival_time_offset,
                    item));
        }
        
        void addHotelStay(Itinerary.HotelStay item) {
            events.add(new ScheduleEntry(
                    item.hotel_name.hotel_name,
                    getString(R.string.hotel_checkin),
                    item.checkinDate, "GMT+8",
                    item));
            events.add(new ScheduleEntry(
                    item.hotel_name.hotel_name,
                    getString(R.string.hotel_checkout),
                    item.checkoutDate, "GMT+8",
                    item));
        }
        
        void addTrainTrip(Itinerary.TrainTrip item) {
            events.add(new ScheduleEntry(
                    item.depart_station.name,
                    String.format(service.getString(R.string.train_depart), item.train_number),
                    item.depart_time, "GMT+8",
                    item));
            // An arrival row is added only when an arrival time is known; departure is always
            // added.
            if (item.arrival_time != null) {
                events.add(new ScheduleEntry(
                        item.arrival_station.name,
                        String.format(service.getString(R.string.train_arrival), item.train_number),
                        item.arrival_time, "GMT+8",
                        item));
            }
        }
        
        void addCustomActivity(Itinerary.CustomActivity item) {
            events.add(new ScheduleEntry(
                    item.activity_place,
                    item.activity_name,
                    item.activity_time, "GMT+8",
                    item));
        }
        
        @Override
        public void onCreate() {
        }
        
        @Override
        public void onDataSetChanged() {
            // Reloads the itinerary and rebuilds every row whenever the widget's list is told its
            // data changed.
            loadItinerary();
        }
        
        @Override
        public void onDestroy() {
        }
        
        @Override
        public int getCount() {
            return events.size();
        }
        
        @Override
        public RemoteViews getViewAt(int position) {
            RemoteViews rv = new RemoteViews(service.getPackageName(), R.layout.main_widget_item);
            ScheduleEntry entry = events.get(position);
            // The date header shows only on the first row of each local day, and the itinerary
            // description only on the first row of the list.
            rv.setViewVisibility(R.id.date, entry.dayIndex == 0 ? View.VISIBLE : View.GONE);
            rv.setTextViewText(R.id.title, entry.title);
            rv.setTextViewText(R.id.subtitle, entry.subtitle);
            rv.setImageViewResource(R.id.icon, entry.source.getEventIcon());
            rv.setViewVisibility(R.id.description, position == 0 ? View.VISIBLE : View.GONE);
            // itinerary is non-null here, since rows exist only when loadItinerary found one.
            rv.setTextViewText(R.id.description, itinerary.description);
            // The shared formats get this row's time zone before formatting, so the previous row's
            // zone does not carry over.
            dateFormat.setTimeZone(TimeZone.getTimeZone(entry.timeZone));
            timeFormat.setTimeZone(TimeZone.getTimeZone(entry.timeZone));
            rv.setTextViewText(R.id.time, timeFormat.format(entry.time));
            rv.setTextViewText(R.id.date, dateFormat.format(entry.time));
            // Fills in the template intent set in MainWidget.showItinerary, adding the clicked
            // row's resource_uri as view_event.
            rv.setOnClickFillInIntent(R.id.row, new Intent().putExtra("view_event", entry.source.resource_uri));
            return rv;
        }
        
        @Override
        public RemoteViews getLoadingView() {
            // Returning null lets the system use its default loading row.
            return null;
        }
        
        @Override
        public int getViewTypeCount() {
            return 1;
        }
        
        @Override
        public long getItemId(int position) {
            // Every row reports id 0 and ids are declared unstable.
            return 0;
        }
        
        @Override
        public boolean hasStableIds() {
            return false;
        }
        
        /**
         * One list row; dayIndex is set only after sorting, with 0 marking the first row of a
         * local day.
         */
        class ScheduleEntry {
            int dayIndex;
            String title;
            String subtitle;
            Date time;
            String timeZone;
            Itinerary.SubItinerary source;
            
            ScheduleEntry(String title, String subtitle, Date time, String timeZone, Itinerary.SubItinerary source) {
                this.title = title;
                this.subtitle = subtitle;
                this.time = time;
                this.timeZone = timeZone;
                this.source = source;
            }
        }
        
    }
    
}
