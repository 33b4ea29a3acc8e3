/*
 * Tests the app's background work against the local server's store. Each test seeds itineraries
 * and trips relative to today in China time, so the dates stay current on any day the tests run.
 * It then sets up the Android component the system would start (a widget, an alarm, the sync
 * adapter's binder or the sync service), drives it, and checks what the user or the phone's
 * calendar would see. The before-hook clears the app's static widget and sync state so nothing
 * carries over from one test to the next. The after-hook closes the in-memory calendar database
 * when a test created one.
 */
package cc.ixraria.android_app.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import cc.ixraria.android_app.app.task.ItineraryListTask;
import cc.ixraria.android_app.app.util.ApiHelper;
import cc.ixraria.server.Store;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The background jobs (calendar sync, the widget, reminder alarms, the sync service), as Android starts them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BackgroundJobsTest.WidgetHost.class)
public class BackgroundJobsTest extends JobTest {
    /**
     * Set by calendar() only in tests that register the provider; it stays null otherwise, which
     * is why closeCalendar checks it.
     */
    PhoneCalendar calendar;

    /** The phone's calendar: what a sync adapter writes to com.android.calendar, in SQLite. */
    public static class PhoneCalendar extends StandInProvider {
        /**
         * Created with a null path, so the database lives in memory: each provider starts empty
         * and its data is gone once it is closed.
         */
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // Only the columns the sync writes or the tests read. The table names equal the first
            // path segment of the calendar URIs, and query, insert and delete use that segment as
            // the table.
            db.execSQL("create table calendars (_id integer primary key, account_name text, account_type text, name text,"
                    + " calendar_displayName text, calendar_color integer, calendar_access_level integer, ownerAccount text,"
                    + " visible integer, sync_events integer)");
            db.execSQL("create table events (_id integer primary key, calendar_id integer, title text, eventLocation text,"
                    + " dtstart integer, dtend integer, eventTimezone text, eventEndTimezone text, _sync_id text,"
                    + " sync_data1 text, customAppPackage text, customAppUri text)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A URI with an id after the table, for example calendars/7, replaces any selection
            // the caller gave with a match on that _id.
            if (uri.getPathSegments().size() > 1) {
                selection = "_id = ?";
                args = new String[]{uri.getLastPathSegment()};
            }
            // The URI's query parameters play no part here; only the table segment and the
            // selection choose the rows.
            return db.query(uri.getPathSegments().get(0), projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // SQLiteDatabase.insert returns -1 on failure, and that -1 then becomes the id in the
            // returned URI.
            long id = db.insert(uri.getPathSegments().get(0), null, values);
            // Query parameters are dropped before the id is appended, so the returned URI has the
            // table/id form that query() understands.
            return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Any id in the path is ignored here: only the selection narrows the rows that get
            // deleted.
            return db.delete(uri.getPathSegments().get(0), selection, args);
        }
    }

    @Before
    public void freshProcess() {
        user = store.createUser("li@example.com", PASSWORD);
        // A fresh process: no widget drawn yet, no sync callbacks.
        MainWidget.widgetDays.clear();
        IxrariaApp.widgetItineraryIds.clear();
        IxrariaSyncService.callbacks.clear();
        // The service keeps its adapter in a static field; clearing it makes the next bind build a
        // new adapter, as a fresh process would.
        ReflectionHelpers.setStaticField(CalendarSyncService.class, "syncAdapter", null);
    }

    @After
    public void closeCalendar() {
        if (calendar != null) {
            calendar.db.close();
        }
    }

    /** The prefs the sign-in leaves (AccountJobsTest signs in through the screens). */
    void signedIn() {
        // apply() writes to disk in the background but updates the in-memory prefs at once, so the
        // app sees the sign-in straight away in the same test.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString("username", user.username).putString("api_key", user.apiKey)
                .putString("accountName", user.username).apply();
    }

    /** A wall-clock time in China, in epoch milliseconds. */
    static long chinaTime(int fromToday, int hour, int minute) {
        // Example: fromToday 1, hour 12, minute 0 gives noon tomorrow at Store.CHINA's offset, as
        // epoch milliseconds. This keeps the expected alarm and event times independent of the
        // JVM's own zone.
        return LocalDate.now(Store.CHINA).plusDays(fromToday).atTime(hour, minute).toInstant(Store.CHINA).toEpochMilli();
    }

    static String isoTime(int fromToday, int hour, int minute) {
        // LocalDateTime.toString leaves out zero seconds (for example 2025-05-02T19:30), so
        // appending ":00" always gives the full HH:mm:ss form.
        return LocalDate.now(Store.CHINA).plusDays(fromToday).atTime(hour, minute) + ":00";
    }

    static String day(int fromToday) {
        // Slashes replace the dashes, for example 2025/05/02: the form the hotel dates use and the
        // key of each day in the server's weather answer.
        return LocalDate.now(Store.CHINA).plusDays(fromToday).toString().replace('-', '/');
    }

    Store.Itinerary itinerary(String name, String city, int fromDay, int toDay) {
        Store.Itinerary it = server.store().addItinerary(user, name, city(city));
        // The dates are set after creation and override whatever the store assigned; a negative
        // fromDay puts the start in the past, which makes the itinerary ongoing.
        it.startDate = LocalDate.now(Store.CHINA).plusDays(fromDay);
        it.endDate = LocalDate.now(Store.CHINA).plusDays(toDay);
        return it;
    }

    Store.Trip trip(Store.Itinerary it, String kind, Object... keysAndValues) {
        // The trip is tied to its itinerary by resource URI, and the alternating keys and values
        // become its fields.
        return server.store().addTrip(user, kind, it.resourceUri(), fields(keysAndValues));
    }

    Store.Trip hotel(Store.Itinerary it, String name, int day, int notifyMinutes) {
        // Checks in on the given day and out the next. notify_time is the lead time in minutes; 0
        // gets no alarm, as onlyItemsWithALeadTime… shows.
        return trip(it, "hotelstay", "hotel_name", name, "hotel_addr", name + "路1号", "checkin_date", day(day),
                "checkout_date", day(day + 1), "notify_time", notifyMinutes);
    }

    Store.Trip activity(Store.Itinerary it, String name, String time, int notifyMinutes) {
        // Place and address are fixed, and the calendar test expects them joined as the event
        // location "外滩 中山东一路".
        return trip(it, "customactivity", "activity_name", name, "activity_place", "外滩", "activity_address", "中山东一路",
                "activity_time", time, "notify_time", notifyMinutes);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    // ---- the home-screen widget ----

    /** The widget host's part for partial updates, which the shadow leaves out: apply them to the shown widget. */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        @Implementation
        protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
            // Reapplies the partial RemoteViews to the view the shadow already inflated for this
            // id, so the change shows up on the widget the tests read.
            views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
        }
    }

    RemoteViewsService.RemoteViewsFactory widgetRows(int widgetId) {
        MainWidgetListViewService service = Robolectric.setupService(MainWidgetListViewService.class);
        // The widget id travels in the data URI's scheme-specific part, with fragment "1"; for
        // widget 3 the URI is content:3#1.
        return service.onGetViewFactory(new Intent(host.app, MainWidgetListViewService.class)
                .setData(Uri.fromParts("content", String.valueOf(widgetId), "1")));
    }

    @Test
    public void theWidgetShowsTheOngoingItineraryItsItemsAndThreeDaysOfWeather() throws Exception {
        signedIn();
        // Started yesterday and ends in two days, so today falls inside the itinerary and the
        // widget shows it.
        Store.Itinerary trip = itinerary("上海之行", "上海", -1, 2);
        Store.Trip stay = hotel(trip, "和平饭店", 0, 0);
        activity(trip, "游船", isoTime(0, 19, 30), 0);

        AppWidgetManager widgets = AppWidgetManager.getInstance(host.app);
        // createWidget runs the provider's update for the new id; follow() then lets the work that
        // update started finish before the views are read.
        int widgetId = shadowOf(widgets).createWidget(MainWidget.class, R.layout.main_widget);
        host.follow();

        View widget = shadowOf(widgets).getViewFor(widgetId);
        assertEquals("上海", text(widget, R.id.city));
        // The same forecast is fetched straight from the server, so the expected values match
        // whatever it returns today.
        String weather = new String(new URL(server.url() + "/trip/destcity_weather/?id=" + trip.destCity.id()).openStream().readAllBytes(), "UTF-8");
        JSONObject today = new JSONObject(weather).getJSONArray(day(0)).getJSONObject(0);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.weather).getVisibility());
        // temp holds [high, low]: index 0 goes to temp_hi and index 1 to temp_lo.
        assertEquals(String.valueOf(today.getJSONArray("temp").getInt(0)), text(widget, R.id.temp_hi));
        assertEquals(String.valueOf(today.getJSONArray("temp").getInt(1)), text(widget, R.id.temp_lo));
        // Weather codes start at 1, so code n maps to weatherIcons[n - 1].
        assertEquals(ApiHelper.weatherIcons[today.getInt("weather") - 1],
                shadowOf(((ImageView) widget.findViewById(R.id.weather_1)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.weather_3_container).getVisibility());

        RemoteViewsService.RemoteViewsFactory rows = widgetRows(widgetId);
        assertEquals(3, rows.getCount());
        RemoteViews row = rows.getViewAt(0);
        // A fill-in intent only takes effect on a collection child, so the flag is set as the list
        // would set it before apply().
        row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        View first = row.apply(host.app, null);
        assertEquals("和平饭店", text(first, R.id.title));
        assertEquals("入住", text(first, R.id.subtitle));
        // Check-in shows 14:00, the same hour the calendar test expects for a check-in event.
        assertEquals("14:00", text(first, R.id.time));
        assertEquals("上海之行", text(first, R.id.description));
        assertEquals("游船", text(rows.getViewAt(1).apply(host.app, null), R.id.subtitle));
        // A tapped row's fill-in goes into the list's template: the event page of that item.
        Intent fillIn = ReflectionHelpers.getField(first.getTag(com.android.internal.R.id.fillInIntent), "mFillIntent");
        Intent open = shadowOf((PendingIntent) widget.findViewById(R.id.list).getTag()).getSavedIntent();
        // fillIn with flags 0 merges the row's extras into the list's template, as a tap would,
        // without replacing the template's component.
        open.fillIn(fillIn, 0);
        assertEquals(ItineraryDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(String.valueOf(trip.id), open.getStringExtra("id"));
        assertEquals(stay.resourceUri(), open.getStringExtra("view_event"));
    }

    @Test
    public void theWidgetPicksTheEarliestItineraryNotEndedAndRedrawsOnUpdateIds() throws Exception {
        signedIn();
        // Ended two days ago, so the widget never picks it.
        itinerary("旧行程", "北京", -5, -2);
        Store.Itinerary longer = itinerary("长行程", "北京", -1, 5);
        // Both this one and the longer one started yesterday; this one ends sooner, and it is the
        // one the widget first shows.
        Store.Itinerary shorter = itinerary("上海之行", "上海", -1, 2);
        AppWidgetManager widgets = AppWidgetManager.getInstance(host.app);
        int widgetId = shadowOf(widgets).createWidget(MainWidget.class, R.layout.main_widget);
        host.follow();
        assertEquals(Integer.valueOf(shorter.id), IxrariaApp.widgetItineraryIds.get(widgetId));

        // The itinerary is deleted in the app, which then updates every widget.
        IxrariaApp.cachedItineraries.edit().deleteId(shorter.id).commit();
        // After the shorter itinerary leaves the app's cache, the redraw falls back to the longer
        // one.
        MainWidget.updateAllWidgets();
        host.follow();
        assertEquals(Integer.valueOf(longer.id), IxrariaApp.widgetItineraryIds.get(widgetId));
        assertEquals("北京", text(shadowOf(widgets).getViewFor(widgetId), R.id.city));
        // Its weather area opens the itinerary now shown.
        shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.weather).performClick();
        // The started activity's id extra is a string, so the int id is compared as text.
        assertEquals(String.valueOf(longer.id), shadowOf(host.app).getNextStartedActivity().getStringExtra("id"));
    }

    @Test
    public void eachWidgetOpensTheItineraryItShows() throws Exception {
        signedIn();
        Store.Itinerary longer = itinerary("长行程", "北京", -1, 5);
        AppWidgetManager widgets = AppWidgetManager.getInstance(host.app);
        int first = shadowOf(widgets).createWidget(MainWidget.class, R.layout.main_widget);
        host.follow();
        // A shorter trip added elsewhere comes with the next full refresh, which redraws no widget;
        // a widget added then shows it.
        Store.Itinerary shorter = itinerary("上海之行", "上海", -1, 2);
        ItineraryListTask refresh = new ItineraryListTask(host.app, user.username, user.apiKey);
        refresh.forceRefresh = true;
        refresh.execute();
        host.follow();
        int second = shadowOf(widgets).createWidget(MainWidget.class, R.layout.main_widget);
        host.follow();

        // Each pair is a widget id and the itinerary id it should open: the first keeps what it
        // drew, and the second, added after the refresh, shows the shorter one.
        for (int[] shows : new int[][]{{first, longer.id}, {second, shorter.id}}) {
            View widget = shadowOf(widgets).getViewFor(shows[0]);
            widget.findViewById(R.id.weather).performClick();
            assertEquals(String.valueOf(shows[1]), shadowOf(host.app).getNextStartedActivity().getStringExtra("id"));
            // The list's template intent carries the same id, so tapping a row opens the same
            // itinerary as tapping the weather area.
            Intent rows = shadowOf((PendingIntent) widget.findViewById(R.id.list).getTag()).getSavedIntent();
            assertEquals(String.valueOf(shows[1]), rows.getStringExtra("id"));
        }
    }

    // ---- reminder alarms ----

    @Test
    public void aLoadedHotelStayGetsItsReminderAndTheAlarmNotifies() throws Exception {
        Store.Itinerary trip = itinerary("上海之行", "上海", 1, 3);
        // Check-in tomorrow with a 120-minute lead time.
        Store.Trip stay = hotel(trip, "和平饭店", 1, 120);
        signIn();

        ShadowAlarmManager alarms = shadowOf(host.app.getSystemService(AlarmManager.class));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // Check-in at 14:00 minus 120 minutes gives 12:00 tomorrow, China time.
        assertEquals(chinaTime(1, 12, 0), alarm.triggerAtTime);

        alarms.fireAlarm(alarm);
        host.follow();
        // The notification id is the item id times 16 plus a kind code, 1 for a hotel stay; item 3
        // would give 49. The text "2小时后入住" reflects the 120-minute lead.
        Notification shown = shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(stay.id * 16 + 1);
        assertEquals("和平饭店", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("2小时后入住", shown.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(ItineraryDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(String.valueOf(trip.id), open.getStringExtra("id"));
        assertEquals(stay.resourceUri(), open.getStringExtra("view_event"));
    }

    @Test
    public void eachReminderOpensItsOwnItem() throws Exception {
        Store.Itinerary trip = itinerary("上海之行", "上海", 1, 3);
        Store.Trip stay = hotel(trip, "和平饭店", 1, 120);
        Store.Trip dive = activity(trip, "潜水课", isoTime(2, 10, 0), 60);
        signIn();

        ShadowAlarmManager alarms = shadowOf(host.app.getSystemService(AlarmManager.class));
        // Loops over a copy, because firing an alarm can change the scheduled list while it is
        // being walked.
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms()))
            alarms.fireAlarm(alarm);
        host.follow();
        ShadowNotificationManager notifications = shadowOf(host.app.getSystemService(NotificationManager.class));
        for (Store.Trip item : List.of(stay, dive)) {
            // Kind code 1 for the hotel stay and 2 for the custom activity, the same scheme as the
            // single-alarm test.
            Notification shown = notifications.getNotification(item.id * 16 + (item == stay ? 1 : 2));
            assertEquals(item.resourceUri(), shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("view_event"));
        }
    }

    @Test
    public void onlyItemsWithALeadTimeWhoseAlarmIsStillAheadGetOne() throws Exception {
        Store.Itinerary trip = itinerary("上海之行", "上海", -1, 3);
        // A lead time of 0 means no alarm.
        hotel(trip, "和平饭店", 1, 0);
        // Has a lead time, but its alarm time (yesterday 19:00) has already passed, so it gets
        // none.
        activity(trip, "昨天的活动", isoTime(-1, 20, 0), 60);
        Store.Trip cruise = activity(trip, "游船", isoTime(2, 19, 30), 90);
        signIn();

        List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(host.app.getSystemService(AlarmManager.class)).getScheduledAlarms();
        assertEquals(1, scheduled.size());
        // 19:30 minus the 90-minute lead gives 18:00, two days from today.
        assertEquals(chinaTime(2, 18, 0), scheduled.get(0).triggerAtTime);
        Intent broadcast = shadowOf(scheduled.get(0).operation).getSavedIntent();
        // The broadcast carries the notification id (cruise id × 16 + 2) and a title prefixed with
        // the item's kind.
        assertEquals(cruise.id * 16 + 2, broadcast.getIntExtra("id", 0));
        assertEquals("活动：游船", broadcast.getStringExtra("title"));
    }

    // ---- calendar sync ----

    PhoneCalendar calendar() {
        // Registers the provider under the calendar authority, so the app's ContentResolver calls
        // reach it, and keeps it for rows() and closeCalendar().
        return calendar = Robolectric.setupContentProvider(PhoneCalendar.class, "com.android.calendar");
    }

    /** What the sync manager does with a requested sync: it binds the service and starts its adapter with the extras. */
    void sync(Bundle extras) throws Exception {
        // The intent carries the action a sync manager binds with; onBind returns the adapter's
        // binder.
        IBinder binder = Robolectric.setupService(CalendarSyncService.class).onBind(new Intent("android.content.SyncAdapter"));
        CountDownLatch finished = new CountDownLatch(1);
        // Calls through the binder are made as the system uid, the caller a sync manager would
        // have.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        // The adapter syncs on its own thread and reports through onFinished; the latch waits up
        // to ten seconds for that report and fails the test otherwise.
        ISyncAdapter.Stub.asInterface(binder).startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                finished.countDown();
            }
        }, "com.android.calendar", new Account(user.username, "ixraria.cc"), extras);
        assertTrue(finished.await(10, TimeUnit.SECONDS));
    }

    List<String> rows(String sql) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = calendar.db.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // Joins each row's columns with " | ", and a null column prints as "null"; the
                    // expected event rows rely on that for events with no end.
                    row.append(i == 0 ? "" : " | ").append(c.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    @Test
    public void aLoadRequestsTheCalendarSyncWhichWritesOneEventPerItem() throws Exception {
        Store.Itinerary trip = itinerary("上海之行", "上海", 1, 3);
        Store.Trip cruise = activity(trip, "游船", isoTime(2, 19, 30), 0);
        calendar();
        MainActivity main = signIn();
        // Settings: calendar sync on; back on the main page, the list (from memory) counts as loaded.
        main.findViewById(R.id.sidebar_setting).performClick();
        host.follow();
        main.findViewById(R.id.sync_calendar).performClick();
        main.findViewById(R.id.sidebar_mainpage).performClick();
        host.follow();

        // Robolectric records sync requests per account and authority; exactly one request came
        // from returning to the main page.
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(new Account(user.username, "ixraria.cc"), "com.android.calendar");
        assertEquals(1, status.syncRequests);
        // Runs the sync with the extras that request carried, as the sync manager would.
        sync(status.syncExtras);

        assertEquals(List.of("ixraria | ixraria.cc | " + user.username), rows("select name, account_type, account_name from calendars"));
        List<String> events = rows("select title, eventLocation, dtstart, _sync_id, customAppUri from events");
        // The event link encodes the itinerary id, its name and the item's URI as path segments,
        // and the detail page reads them back below.
        String link = "ixraria://view_event/" + trip.id + "/" + Uri.encode("上海之行") + "/" + Uri.encode(cruise.resourceUri());
        // _sync_id holds the itinerary id, and dtstart is the item's time in China time.
        assertEquals(List.of("游船 | 外滩 中山东一路 | " + chinaTime(2, 19, 30) + " | " + trip.id + " | " + link), events);
        ItineraryDetailActivity opened = (ItineraryDetailActivity) host.start(new Intent("android.provider.calendar.action.HANDLE_CUSTOM_EVENT")
                .setClass(host.app, ItineraryDetailActivity.class).putExtra("customAppUri", link), null, -1);
        assertEquals(cruise.resourceUri(), opened.getIntent().getStringExtra("view_event"));

        // Sync off: the app's calendar leaves the phone.
        main.findViewById(R.id.sidebar_setting).performClick();
        host.follow();
        main.findViewById(R.id.sync_calendar).performClick();
        // Switching sync off removes the calendar row at once, with no sync run needed.
        assertEquals(List.of(), rows("select name from calendars"));
    }

    @Test
    public void eachKindBecomesItsEventsAndADeleteSyncRemovesOnlyThatItinerarys() throws Exception {
        Store.Itinerary trip = itinerary("东京之行", "北京", 1, 4);
        trip(trip, "carrental", "pickup", "神州租车--北京南站店", "pickup_time", isoTime(1, 7, 0), "dropoff_time", isoTime(1, 18, 0), "notify_time", 0);
        trip(trip, "flighttrip", "flight_number", "CA925", "depart_airport", "北京首都国际机场(PEK)", "arrival_airport", "东京成田国际机场(NRT)",
                "depart_time", isoTime(2, 9, 0), "arrival_time", isoTime(2, 13, 30));
        trip(trip, "traintrip", "train_number", "G123", "depart_station", "北京南", "arrival_station", "济南西",
                "depart_time", isoTime(3, 8, 0), "arrival_time", isoTime(3, 9, 30));
        Store.Itinerary other = itinerary("上海之行", "上海", 5, 6);
        hotel(other, "和平饭店", 5, 0);
        calendar();
        // A calendar left by an older version of the sync: it is made anew.
        calendar.db.execSQL("insert into calendars (_id, account_type, name) values (7, 'ixraria.cc', 'ixraria')");
        calendar.db.execSQL("insert into events (calendar_id, title, _sync_id) values (7, '旧事件', '" + trip.id + "')");
        signedIn();
        new ItineraryListTask(host.app, user.username, user.apiKey).execute();
        // The sync runs in a new process: it reads the itineraries the load cached on disk.
        IxrariaApp.cachedItineraries = null;
        sync(new Bundle());

        // The flight lands in a UTC+9 zone: its end is 13:30 at +9, which is 12:30 in China, and
        // its end time zone below is GMT+9.
        String flightEnd = String.valueOf(LocalDate.now(Store.CHINA).plusDays(2).atTime(13, 30).toInstant(ZoneOffset.ofHours(9)).toEpochMilli());
        // A car rental gives pickup and drop-off events and a stay gives check-in and checkout;
        // only the flight and the train have an end time.
        assertEquals(List.of(
                "取车 神州租车 北京南站店 | 北京市丰台区北京南站地下停车场 | " + chinaTime(1, 7, 0) + " | null | GMT+8 | GMT+8",
                "还车 神州租车 北京南站店 | 北京市丰台区北京南站地下停车场 | " + chinaTime(1, 18, 0) + " | null | GMT+8 | GMT+8",
                "航班 CA925 | 北京首都国际机场 | " + chinaTime(2, 9, 0) + " | " + flightEnd + " | GMT+8 | GMT+9",
                "列车 G123 | 北京南（北京市丰台区永外大街车站路12号） | " + chinaTime(3, 8, 0) + " | " + chinaTime(3, 9, 30) + " | GMT+8 | GMT+8",
                "入住 和平饭店 | 和平饭店路1号 | " + chinaTime(5, 14, 0) + " | null | GMT+8 | GMT+8",
                "退房 和平饭店 | 和平饭店路1号 | " + chinaTime(6, 12, 0) + " | null | GMT+8 | GMT+8"),
                rows("select title, eventLocation, dtstart, dtend, eventTimezone, eventEndTimezone from events order by _id"));
        // The sync version pref goes from its default of 1 to 2 once this sync has run.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(host.app).getInt("calendar_sync_ver", 1));

        // The itinerary's delete passes its id with "delete".
        Bundle deleted = new Bundle();
        deleted.putInt("itinerary_id", other.id);
        deleted.putBoolean("delete", true);
        sync(deleted);
        // Only the deleted itinerary's two events go; the other itinerary's four remain.
        assertEquals(List.of("" + trip.id), rows("select distinct _sync_id from events"));
        assertEquals(4, rows("select _id from events").size());
    }

    // ---- the sync service ----

    File queueFile() {
        return new File(host.app.getFilesDir(), "sync_queue");
    }

    /** A queued rename of the itinerary, as a request with a body and a callback. */
    void queueRename(Store.Itinerary it, String name) throws Exception {
        // The queued URL names another host, yet the tests below see the rename arrive at the
        // local server.
        String url = "https://travel.example" + it.resourceUri() + "?version=1.4.1&platform=android&username=" + user.username + "&api_key=" + user.apiKey;
        JSONObject request = new JSONObject().put("callback", "rename").put("method", "PUT").put("url", url)
                .put("body", new JSONObject().put("description", name).toString());
        // The queue file holds {"objects":[...]} with one request; its callback name is the key
        // looked up in IxrariaSyncService.callbacks.
        Files.writeString(queueFile().toPath(), new JSONObject().put("objects", new JSONArray().put(request)).toString());
    }

    /** The start SuperActivity.onResume asks for, as Android runs it. */
    void runSyncService(Intent start) {
        // startCommand(0, 1) runs onStartCommand with flags 0 and start id 1; idling the main
        // looper then runs whatever the service posted.
        Robolectric.buildService(IxrariaSyncService.class, start).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void everyResumeStartsTheSyncServiceWhichSendsTheQueuedRequests() throws Exception {
        Store.Itinerary trip = itinerary("上海之行", "上海", 1, 3);
        queueRename(trip, "上海三日");
        List<Integer> answers = new ArrayList<>();
        // Collects the HTTP status of each response handed to the "rename" callback.
        IxrariaSyncService.callbacks.put("rename", response -> answers.add(response.status));
        MainActivity main = signIn();

        // Resuming the main page only asked for the service; the captured intent is then run by
        // hand.
        Intent start = shadowOf(main).getNextStartedService();
        assertEquals(IxrariaSyncService.class.getName(), start.getComponent().getClassName());
        runSyncService(start);
        assertEquals("上海三日", trip.description);
        assertEquals(List.of(200), answers);
        // A sent request leaves an empty objects array behind, not an empty file.
        assertEquals("{\"objects\":[]}", Files.readString(queueFile().toPath()));
    }

    @Test
    public void aRequestTheServerDoesNotGetStaysQueuedForTheNextStart() throws Exception {
        Store.Itinerary trip = itinerary("上海之行", "上海", 1, 3);
        queueRename(trip, "上海三日");
        // Nothing listens on loopback port 1, so the request fails and stays in the queue.
        System.setProperty("ixraria.server", "http://127.0.0.1:1");
        runSyncService(new Intent(host.app, IxrariaSyncService.class));
        assertEquals("上海之行", trip.description);
        assertTrue(Files.readString(queueFile().toPath()).contains("上海三日"));

        // With the working server restored, the next start sends the request that was kept in the
        // queue.
        System.setProperty("ixraria.server", server.url());
        runSyncService(new Intent(host.app, IxrariaSyncService.class));
        assertEquals("上海三日", trip.description);
    }
}
