/*
 * Drives the event detail page end to end under Robolectric, against an in-memory Store and its
 * server. Each test builds items with add, flight or custom, signs in through the inherited
 * signIn, and opens EventDetailActivity with the extras an itinerary row sends. It then checks
 * views, shared preferences, cache files and the store's own fields. The inherited host runs
 * activities, and every action that may start a screen is followed by host.follow(). Per-item
 * contacts live in the "contacts" preferences under the item's resource URI, one JSON object per
 * line. Tests that call server.stop() check that later visits are drawn from what earlier visits
 * cached.
 */
package cc.ixraria.android_app.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cc.ixraria.android_app.app.json.Itinerary;
import cc.ixraria.android_app.app.json.Point;
import cc.ixraria.android_app.app.util.CacheDirs;
import cc.ixraria.android_app.app.util.ShareHelper;
import cc.ixraria.server.Events;
import cc.ixraria.server.Store;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.umeng.socialize.sso.UMSsoHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.TimeZone;

/** The event page's jobs, from the app's start, against the replacement backend. */
@RunWith(RobolectricTestRunner.class)
public class EventJobsTest extends JobTest {
    /**
     * Three days after today in Store.CHINA's zone, so the default items always lie in the future,
     * whatever the machine's own clock says.
     */
    static final LocalDate DAY = LocalDate.now(Store.CHINA).plusDays(3);
    /**
     * me is the signed-in account; ann is a second account, used as a fellow traveller and as the
     * name shown on the travellers screen.
     */
    Store.User me, ann;

    /**
     * Holds the JVM default zone from before each test, so restoreTheZone can put it back; without
     * it the Shanghai default would stay set for every later test class in the same JVM.
     */
    TimeZone zone;

    @Before
    public void inChinaWithTwoAccounts() {
        // The phone is in China, as most of the airports are.
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        // The inherited user field is given the same account as me.
        user = me = store.createUser("me@example.com", PASSWORD);
        ann = store.createUser("ann@example.com", "secret2");
        // The nickname is what the travellers-screen test later looks for with shown("安").
        ann.nickname = "安";
    }

    @After
    public void restoreTheZone() {
        TimeZone.setDefault(zone);
    }

    // ---- helpers ----

    /** An item of the user's inbox itinerary (shown on the main page), from field/value pairs. */
    Store.Trip add(String kind, Object... pairs) {
        // Passes null as the store's third argument and builds the field map with the inherited
        // fields helper from alternating name/value arguments; e.g. add("customactivity",
        // "activity_name", "x") yields one field, activity_name = x.
        return store.addTrip(me, kind, null, fields(pairs));
    }

    /** CA1501 from Beijing Capital (08:00) to Shanghai Hongqiao (10:15) on the day. */
    Store.Trip flight(LocalDate day) {
        // Times are the LocalDate's yyyy-MM-dd text plus a fixed clock part, e.g. DAY +
        // "T08:00:00", with no offset field, unlike the MU523 item further down.
        return add("flighttrip", "flight_number", "CA1501", "depart_time", day + "T08:00:00",
                "arrival_time", day + "T10:15:00", "depart_airport", "北京首都国际机场(PEK)",
                "arrival_airport", "上海虹桥国际机场(SHA)");
    }

    /**
     * A custom activity at 14:00 on DAY; the note, delete and contacts tests use it as an item
     * with no live status.
     */
    Store.Trip custom() {
        return add("customactivity", "activity_name", "参观故宫", "activity_time", DAY + "T14:00:00",
                "activity_place", "故宫博物院");
    }

    /** The event page, opened as a row of the itinerary page opens it. */
    EventDetailActivity open(Store.Trip trip) throws Exception {
        // Reads the itinerary the app cached after signing in, so signIn must come first or
        // findItinerary has nothing to return. A request code of -1 starts the page as a plain
        // start, without waiting for a result; follow() then brings it to the top, so the cast
        // below holds.
        Itinerary it = IxrariaApp.cachedItineraries.findItinerary(trip.itinerary.id);
        host.start(new Intent(host.app, EventDetailActivity.class).putExtra("is_china_city", it.is_china_city)
                .putExtra("itineraryId", it.id).putExtra("start_date", it.start_date)
                .putExtra("dest_city", it.dest_city).putExtra("resource_uri", trip.resourceUri()), host.top(), -1);
        host.follow();
        return (EventDetailActivity) host.top();
    }

    /**
     * Linear scan of the cached itinerary's sub-itineraries by resource URI; returns null when the
     * item has left the cache, which the delete tests assert.
     */
    Itinerary.SubItinerary cached(Store.Trip trip) {
        for (Itinerary.SubItinerary sub : IxrariaApp.cachedItineraries.findItinerary(trip.itinerary.id).getAllSubItineraries())
            if (sub.resource_uri.equals(trip.resourceUri()))
                return sub;
        return null;
    }

    /**
     * Always reads from the current top activity, so after back() it reads the screen below.
     */
    String text(int id) {
        return ((TextView) host.top().findViewById(id)).getText().toString();
    }

    /**
     * Gives the drawable resource id the view's background was inflated from, via the Robolectric
     * shadow, so tests can compare it with R.drawable constants.
     */
    int background(int id) {
        return shadowOf(host.top().findViewById(id).getBackground()).getCreatedFromResId();
    }

    void menu(int id) throws Exception {
        // Clicks the options item on whatever activity is on top, then lets any started screen
        // come up.
        shadowOf(host.top()).clickMenuItem(id);
        host.follow();
    }

    void back() throws Exception {
        // Finishing the top activity and following it makes the page below the top again, which is
        // what lets a test open the next item afterwards.
        host.top().finish();
        host.follow();
    }

    /** Chooses the item with this text in the list dialog on top (what it starts is not followed). */
    void choose(String item) throws Exception {
        // A dialog's RecyclerView has no size under Robolectric, so it holds no child rows.
        // Measuring it exactly at 480 by 1600 and laying it out creates the rows that the loop
        // below searches.
        RecyclerView list = ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (FormJobsTest.holds(list.getChildAt(i), item)) {
                list.getChildAt(i).performClick();
                // Runs the callbacks the click posted on the main looper; no follow() is done, so
                // a caller whose choice starts a screen must follow it itself, as the edit step of
                // the contacts test does.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no laid-out row holds the text, so a misspelt or missing choice fails
        // the test here.
        throw new AssertionError("no item " + item);
    }

    /**
     * Clicks the action button on the most recent dialog, then follows whatever it started.
     */
    void press(DialogAction action) throws Exception {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(action).performClick();
        host.follow();
    }

    /** What the top screen started last for another app, taken off the host's lists. */
    Intent started() {
        // Takes the top screen's next started-for-result intent and also drains the application's
        // list of started activities. Both lists are queues, so a second call in the same test
        // sees only the newer start.
        Intent intent = shadowOf(host.top()).getNextStartedActivityForResult().intent;
        shadowOf(host.app).getNextStartedActivity();
        return intent;
    }

    String contactsOf(Store.Trip trip) {
        // Null when nothing was ever stored for the item; an item whose contacts were all deleted
        // gives "" instead.
        return host.app.getSharedPreferences("contacts", Context.MODE_PRIVATE).getString(trip.resourceUri(), null);
    }

    // ---- the page of an item ----

    @Test
    public void aTappedFlightShowsItsCardCostTravellersNoteAndContacts() throws Exception {
        Store.Trip flight = flight(DAY);
        // Price and currency are shown joined by a space ("880 USD" below); description fills the
        // note row.
        store.updateTrip(me, flight, Map.of("total_price", 880, "currency", "USD", "description", "靠窗座位"));
        // Travellers are added ann first, and the page keeps that order: row 0 carries ann's
        // avatar and row 1 carries mine.
        flight.travellers.add(ann);
        flight.travellers.add(me);
        ann.avatar = "https://trip-app.example/media/avatar/ann.jpg";
        me.avatar = "https://trip-app.example/media/avatar/me.jpg";
        // Two contacts stored one JSON object per line; the page shows their names joined with "、"
        // in stored order.
        host.app.getSharedPreferences("contacts", Context.MODE_PRIVATE).edit().putString(flight.resourceUri(),
                "{\"name\":\"王经理\",\"phone\":\"13800000001\"}\n{\"name\":\"李司机\",\"phone\":\"13900000002\"}").apply();
        signIn();
        // The main page's row title joins the airline name and the flight number; tapping it opens
        // the detail page without the open helper.
        tap("中国国航CA1501");

        EventDetailActivity detail = (EventDetailActivity) host.top();
        assertEquals("CA1501", text(R.id.event_flighttrip_flight_number));
        assertEquals("中国国航", text(R.id.event_air_company));
        assertEquals("首都机场", text(R.id.event_flighttrip_depart_airport));
        assertEquals("上海", text(R.id.event_flighttrip_arrival_city));
        assertEquals("08:00", text(R.id.event_flighttrip_actual_depart_time));
        assertEquals("880 USD", text(R.id.event_cost));
        ViewGroup travellers = (ViewGroup) detail.findViewById(R.id.event_travellers);
        assertEquals(2, travellers.getChildCount());
        // each traveller's avatar goes to its own row
        assertEquals(ann.avatar, travellers.getChildAt(0).findViewById(R.id.icon).getTag());
        assertEquals(me.avatar, travellers.getChildAt(1).findViewById(R.id.icon).getTag());
        assertEquals("靠窗座位", text(R.id.event_description));
        assertEquals("王经理、李司机", text(R.id.event_contacts));
    }

    @Test
    public void theHotelPhoneRowOffersToCallOrCopyTheNumber() throws Exception {
        // Turns the store's hotel record into its place-API path; the stay's hotel_name holds that
        // path rather than a name, and the page resolves it to the name, address and phone checked
        // below.
        String hotel = null;
        for (Map<String, Object> h : store.hotels())
            if (h.get("hotel_name").equals("北京饭店"))
                hotel = "/info/api/place_api/hotel/" + h.get("id") + "/";
        Store.Trip stay = add("hotelstay", "hotel_name", hotel, "checkin_date", DAY.toString(),
                "checkout_date", DAY.plusDays(2).toString());
        // the phone has a dialer
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "com.android.dialer";
        dialer.activityInfo.name = "com.android.dialer.DialtactsActivity";
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_DIAL, Uri.parse("tel:010-65137766")), dialer);
        signIn();
        EventDetailActivity detail = open(stay);
        assertEquals("北京饭店", text(R.id.hotel_name));
        assertEquals("北京市东城区东长安街33号", text(R.id.event_address));
        // Spaces are removed before comparing, so the check holds however the page spaces the
        // count from its unit.
        assertEquals("1间", text(R.id.event_hotelstay_room_count).replace(" ", ""));

        detail.findViewById(R.id.hotel_phone_container).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("电话：010-65137766", dialog.getContentView().getText().toString());
        // The neutral button copies the bare number, without its label, to the clipboard.
        press(DialogAction.NEUTRAL);
        ClipboardManager clipboard = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("010-65137766", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        detail.findViewById(R.id.hotel_phone_container).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:010-65137766", dial.getDataString());
    }

    @Test
    public void theHotelsAndAirportsPlacesOpenAtTheirLatitudeAndLongitude() throws Exception {
        // This hotel gives its coordinates as fields next to a plain name, not a place-API path,
        // so the page uses hotel_lat and hotel_lng directly.
        Store.Trip stay = add("hotelstay", "hotel_name", "帝国饭店", "hotel_lat", 35.6726, "hotel_lng", 139.7587,
                "checkin_date", DAY.toString(), "checkout_date", DAY.plusDays(2).toString());
        Store.Trip flight = flight(DAY);
        signIn();
        open(stay).findViewById(R.id.hotel_address_container).performClick();
        // The map screen gets its target as a PointInfo parcelable under "pointInfo"; only its
        // latLng is checked, to within 1e-9.
        Point hotel = started().<ItineraryMapFragment.PointInfo>getParcelableExtra("pointInfo").latLng;
        assertEquals(35.6726, hotel.lat, 1e-9);
        assertEquals(139.7587, hotel.lng, 1e-9);
        back();
        // For the flight, to_airport opens the arrival airport and from_airport the departure
        // airport, with latitudes taken from the backend's airport data.
        open(flight).findViewById(R.id.to_airport).performClick();
        assertEquals(31.1979, started().<ItineraryMapFragment.PointInfo>getParcelableExtra("pointInfo").latLng.lat, 1e-9);
        host.top().findViewById(R.id.from_airport).performClick();
        assertEquals(40.0799, started().<ItineraryMapFragment.PointInfo>getParcelableExtra("pointInfo").latLng.lat, 1e-9);
    }

    @Test
    public void carRentalAndCustomItemsGetTheirCards() throws Exception {
        // Each place is written "company--branch": the page shows the part before "--" as the
        // company and the part after it as the dropoff location.
        Store.Trip car = add("carrental", "pickup", "神州租车--北京首都机场T3店", "dropoff", "神州租车--北京南站店",
                "pickup_time", DAY + "T10:00:00", "dropoff_time", DAY.plusDays(2) + "T18:00:00", "cartype", "经济型");
        Store.Trip palace = custom();
        signIn();
        open(car);
        assertEquals("神州租车", text(R.id.event_carrental_company));
        assertEquals("北京南站店", text(R.id.event_carrental_dropoff_location));
        assertEquals("18:00", text(R.id.event_carrental_dropoff_time));
        assertEquals("经济型", text(R.id.event_carrental_cartype));
        back();
        open(palace);
        assertEquals("参观故宫", text(R.id.activity_name));
        assertEquals("故宫博物院", text(R.id.event_address));
    }

    // ---- live flight status ----

    @Test
    public void theFlightCardShowsTheLiveStatusFromTheStatusService() throws Exception {
        Store.Trip flight = flight(DAY);
        signIn();
        open(flight);

        // The status lookup stores a service key in the default preferences under "juhe_key";
        // after the first lookup one is present.
        assertNotNull(juheKey());
        assertEquals("计划", text(R.id.event_flighttrip_flight_status));
        assertEquals(R.drawable.flight_status_normal, background(R.id.event_flighttrip_flight_status));
        assertTrue(text(R.id.event_flighttrip_boarding_gate).matches("\\d+"));
        // Baggage claim stays empty until the flight has landed, while the titles say "expected"
        // rather than "actual".
        assertEquals("", text(R.id.event_flighttrip_bagclaim)); // not yet landed
        assertEquals("预计起飞", text(R.id.event_flighttrip_actual_depart_time_title));
        assertEquals("预计到达", text(R.id.event_flighttrip_actual_arrival_time_title));
        assertEquals("10:15", text(R.id.event_flighttrip_actual_arrival_time));
        // The status is cached in the "flightStatus" preferences under the flight number,
        // "_status_" and the date, e.g. "CA1501_status_" + DAY.
        assertEquals("计划", host.app.getSharedPreferences("flightStatus", Context.MODE_PRIVATE)
                .getString("CA1501_status_" + DAY, null));
    }

    @Test
    public void delayedLandedAndCancelledFlightsShowTheirState() throws Exception {
        // the last CA1501 to have landed (10:15 China time), one delayed by 45 minutes, one cancelled
        LocalDate landedDay = LocalTime.now(Store.CHINA).isBefore(LocalTime.of(10, 15))
                ? LocalDate.now(Store.CHINA).minusDays(1) : LocalDate.now(Store.CHINA);
        // The landed day's check works out as follows: at 09:00 China time the day is yesterday,
        // and at 11:00 it is today. Either way, that day's CA1501 has already arrived.
        Store.Trip landed = flight(landedDay), delayed = flight(DAY), cancelled = flight(DAY.plusDays(1));
        // A 45-minute delay moves 08:00 to 08:45 and 10:15 to 11:00, which are the times asserted
        // below; the departure time also turns the flight_delayed colour.
        Events.of(store).report("CA1501", DAY, 45);
        Events.of(store).report("CA1501", DAY.plusDays(1), Events.CANCELLED);
        signIn();
        int delayedColor = host.app.getResources().getColor(R.color.flight_delayed);

        open(delayed);
        assertEquals("延误", text(R.id.event_flighttrip_flight_status));
        assertEquals(R.drawable.flight_status_delayed, background(R.id.event_flighttrip_flight_status));
        assertEquals("08:45", text(R.id.event_flighttrip_actual_depart_time));
        assertEquals(delayedColor, ((TextView) host.top().findViewById(R.id.event_flighttrip_actual_depart_time))
                .getCurrentTextColor());
        assertEquals("11:00", text(R.id.event_flighttrip_actual_arrival_time));
        back();

        open(landed);
        assertEquals("到达", text(R.id.event_flighttrip_flight_status));
        assertEquals("实际到达", text(R.id.event_flighttrip_actual_arrival_time_title));
        assertTrue(text(R.id.event_flighttrip_bagclaim).matches("\\d+"));
        back();

        open(cancelled);
        assertEquals("取消", text(R.id.event_flighttrip_flight_status));
        assertEquals(R.drawable.flight_status_canceled, background(R.id.event_flighttrip_flight_status));
        // A cancelled flight shows no boarding gate.
        assertEquals("", text(R.id.event_flighttrip_boarding_gate));
        back();

        // landed and cancelled flights are not asked about again: their pages come from the cache
        server.stop();
        open(cancelled);
        assertEquals("取消", text(R.id.event_flighttrip_flight_status));
        back();
        open(landed);
        assertEquals("到达", text(R.id.event_flighttrip_flight_status));
        // The landed flight keeps the normal status background; only the delayed and cancelled
        // flights get their own backgrounds.
        assertEquals(R.drawable.flight_status_normal, background(R.id.event_flighttrip_flight_status));
    }

    @Test
    public void aFlightIntoAnotherZoneShowsItsLiveAndCachedTimesInEachAirportsOwnTime() throws Exception {
        // MU523 leaves Shanghai Pudong at 09:00 and lands in Narita at 12:55, Tokyo time
        Store.Trip flight = add("flighttrip", "flight_number", "MU523", "depart_time", DAY + "T09:00:00",
                "arrival_time", DAY + "T12:55:00", "depart_time_offset", "GMT+8", "arrival_time_offset", "GMT+9",
                "depart_airport", "上海浦东国际机场(PVG)", "arrival_airport", "东京成田国际机场(NRT)");
        signIn();
        open(flight);
        // 12:55 is the arrival in the GMT+9 offset the item gives. Converted to the phone's
        // Shanghai zone it would read 11:55, so this check shows the airport's own offset is used.
        assertEquals("预计到达", text(R.id.event_flighttrip_actual_arrival_time_title));
        assertEquals("12:55", text(R.id.event_flighttrip_actual_arrival_time));
        back();

        // the next visit draws what the first one cached
        server.stop();
        open(flight);
        // The cached visit shows the departure in its own GMT+8 time and in the flight_normal
        // colour, as no delay was reported.
        assertEquals("09:00", text(R.id.event_flighttrip_actual_depart_time));
        assertEquals(host.app.getResources().getColor(R.color.flight_normal),
                ((TextView) host.top().findViewById(R.id.event_flighttrip_actual_depart_time)).getCurrentTextColor());
        assertEquals("12:55", text(R.id.event_flighttrip_actual_arrival_time));
    }

    String juheKey() {
        // Null when no key has been stored yet.
        return PreferenceManager.getDefaultSharedPreferences(host.app).getString("juhe_key", null);
    }

    @Test
    public void aKeyTheServiceRefusesIsFetchedAgainAndAnUnknownFlightKeepsIt() throws Exception {
        Store.Trip flight = flight(DAY), unknown = add("flighttrip", "flight_number", "ZZ999",
                "depart_time", DAY + "T08:00:00", "arrival_time", DAY + "T10:00:00",
                "depart_airport", "PEK", "arrival_airport", "SHA");
        signIn();
        // Seeds a key that the status service does not accept before the page opens. The page gets
        // a fresh key and asks again, so the status still loads and the stored key changes.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("juhe_key", "0ld").apply();
        open(flight);
        assertEquals("计划", text(R.id.event_flighttrip_flight_status));
        String key = juheKey();
        assertFalse("0ld".equals(key));
        back();

        open(unknown);
        // An unknown flight number shows the load-failure text. The key just fetched is kept,
        // because the failure is about the flight and not the key.
        assertEquals("航班状态加载失败", text(R.id.event_flighttrip_flight_status));
        assertEquals(key, juheKey());
    }

    // ---- the train's stops ----

    static String stations(Activity detail) {
        // Collects the name of each strip child that has an R.id.name view, each followed by ';'.
        // Children without one are skipped, so e.g. three stops give "A;B;C;".
        ViewGroup strip = detail.findViewById(R.id.trainline_station_list);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < strip.getChildCount(); i++) {
            TextView name = strip.getChildAt(i).findViewById(R.id.name);
            if (name != null)
                names.append(name.getText()).append(';');
        }
        return names.toString();
    }

    @Test
    public void theTrainCardDrawsTheStopsBetweenItsStations() throws Exception {
        // A week ahead, so the train has not left yet and the duration row shows the date of
        // departure.
        LocalDate day = LocalDate.now(Store.CHINA).plusDays(7);
        Store.Trip train = add("traintrip", "train_number", "G1", "depart_station", "北京南",
                "arrival_station", "南京南", "depart_time", day + "T09:00:00", "arrival_time", day + "T12:23:00");
        signIn();
        EventDetailActivity detail = open(train);

        assertEquals("G1", text(R.id.event_traintrip_train_number));
        assertEquals("北京南;济南西;南京南;", stations(detail));
        // Stops fetched from the server are cached in a file named by date and train number, e.g.
        // the date + "_G1", in the trainline cache directory.
        assertTrue(new File(CacheDirs.getTrainlineDir(host.app), day + "_G1").exists());
        assertEquals(day.getMonthValue() + "月" + day.getDayOfMonth() + "日 发车", text(R.id.event_traintrip_duration));
    }

    @Test
    public void theTrainStripFollowsTheTrainBetweenStopsByTheTime() throws Exception {
        DateTimeFormatter iso = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
        // Truncated to whole minutes so the HH:mm stop times match exactly. The train left 40
        // minutes ago and reached the middle stop 10 minutes ago. It stands there for 12 minutes,
        // so it is still at the stop and leaves in about 2 minutes.
        ZonedDateTime now = ZonedDateTime.now(Store.CHINA).truncatedTo(ChronoUnit.MINUTES);
        ZonedDateTime depart = now.minusMinutes(40), stop = now.minusMinutes(10), arrive = now.plusMinutes(80);
        Store.Trip train = add("traintrip", "train_number", "G7", "depart_station", "北京南",
                "arrival_station", "上海虹桥", "depart_time", iso.format(depart), "arrival_time", iso.format(arrive));
        signIn();
        // the stops as an earlier visit cached them: 北京南 -> 济南西 (30 min, stands 12) -> 上海虹桥 (78 min)
        String json = "{\"station_list\":[" + stop("北京南", depart, null, depart) + ","
                + stop("济南西", depart, stop, stop.plusMinutes(12)) + "," + stop("上海虹桥", depart, arrive, null) + "]}";
        // The file is named with the departure's local date and written before the page opens, so
        // the page draws these stops without asking the server.
        Files.writeString(new File(CacheDirs.getTrainlineDir(host.app), depart.toLocalDate() + "_G7").toPath(), json);
        EventDetailActivity detail = open(train);

        assertEquals("北京南;济南西;上海虹桥;", stations(detail));
        ProgressBar bar = (ProgressBar) detail.findViewById(R.id.trainline_progress);
        int firstLeg = (int) detail.getResources().getDimension(R.dimen.trainline_station_minimal);
        // The bar has passed the fixed first-leg length but is in the first half of what follows
        // it, matching a train standing at the middle of three stops.
        assertTrue(bar.getProgress() > firstLeg && bar.getProgress() < firstLeg + (bar.getMax() - firstLeg) / 2);
        ViewGroup strip = (ViewGroup) detail.findViewById(R.id.trainline_station_list);
        // Stops sit at even strip indices, so child 2 is the middle stop, already reached and
        // drawn blue, and child 4 is the last stop, still ahead and drawn gray.
        ImageView passed = strip.getChildAt(2).findViewById(R.id.icon), next = strip.getChildAt(4).findViewById(R.id.icon);
        assertEquals(R.drawable.trainstation_blue, shadowOf(passed.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.trainstation_gray, shadowOf(next.getDrawable()).getCreatedFromResId());
        // Minutes from now until the train leaves the middle stop; the duration row names that
        // wait and the next station.
        long toDepart = ChronoUnit.MINUTES.between(ZonedDateTime.now(Store.CHINA), stop.plusMinutes(12));
        assertEquals(detail.getString(R.string.trainline_next_depart, toDepart, "上海虹桥"), text(R.id.event_traintrip_duration));
    }

    /** A stop of the trainline reply: times "HH:mm" and the day after the first station's. */
    static String stop(String name, ZonedDateTime first, ZonedDateTime arrive, ZonedDateTime depart) {
        // The first station has no arrival, so its departure dates it. day counts calendar days
        // from the first station's date; e.g. leaving at 23:50 and arriving at the next stop at
        // 00:20 gives day 1. Missing times are written as JSON null.
        ZonedDateTime at = arrive != null ? arrive : depart;
        long day = ChronoUnit.DAYS.between(first.toLocalDate(), at.toLocalDate());
        DateTimeFormatter hm = DateTimeFormatter.ofPattern("HH:mm");
        return "{\"day\":" + day + ",\"station_name\":\"" + name + "\",\"arrival_time\":"
                + (arrive == null ? "null" : "\"" + hm.format(arrive) + "\"") + ",\"depart_time\":"
                + (depart == null ? "null" : "\"" + hm.format(depart) + "\"") + "}";
    }

    // ---- the page's menu ----

    @Test
    public void theReminderIsSetInWholeHoursBeforeTheItem() throws Exception {
        Store.Trip flight = flight(DAY);
        signIn();
        open(flight);
        menu(R.id.action_reminder);
        // The three-hour choice is stored as 180 minutes in notify_time on the server and in the
        // cached sub-itinerary.
        choose("提前3小时");

        assertEquals(180, flight.fields.get("notify_time"));
        assertEquals(180, cached(flight).notify_time);
        File file = new File(CacheDirs.getItineraryDir(host.app), String.valueOf(flight.itinerary.id));
        // Waits up to 100 times 20 ms, two seconds in all, for the itinerary cache file to contain
        // the new value.
        for (int i = 0; i < 100 && !Files.readString(file.toPath()).contains("\"notify_time\":180"); i++)
            Thread.sleep(20); // saved on a thread of its own
        assertTrue(Files.readString(file.toPath()).contains("\"notify_time\":180"));
    }

    @Test
    public void editOpensTheItemsFormAndThePageShowsTheSavedChangeAndKeepsItsContacts() throws Exception {
        Store.Trip flight = flight(DAY);
        String contacts = "{\"name\":\"王经理\",\"phone\":\"13800000001\"}";
        host.app.getSharedPreferences("contacts", Context.MODE_PRIVATE).edit().putString(flight.resourceUri(), contacts).apply();
        signIn();
        EventDetailActivity detail = open(flight);
        menu(R.id.action_edit);
        EditFlightActivity form = (EditFlightActivity) host.top();
        // A file descriptor among the extras would make the system refuse to start the form.
        assertFalse(form.getIntent().hasFileDescriptors()); // or the system would refuse to start it
        assertEquals("CA1501", form.form_flight_number.getText().toString());
        assertEquals(flight.resourceUri(), form.getIntent().getStringExtra("uri"));
        // Saving the form returns to the same detail instance rather than a new one, and that
        // instance shows the saved reservation.
        form.form_reservation.setText("PNR123");
        menu(R.id.action_ok);

        assertSame(detail, host.top());
        assertEquals("PNR123", flight.fields.get("reservation"));
        assertEquals("PNR123", text(R.id.event_flighttrip_reservation));
        // Editing the item leaves its stored contacts untouched.
        assertEquals(contacts, contactsOf(flight));

        // This row opens the form with only the reservation and passenger sections to edit, passed
        // as an int array under "edit_section".
        host.click("编辑预订信息");
        assertArrayEquals(new int[]{R.id.section_reserve, R.id.traintrip_passengers},
                host.top().getIntent().getIntArrayExtra("edit_section"));
    }

    @Test
    public void deleteRemovesTheItemOnTheServerAndTheDeviceAndCloses() throws Exception {
        Store.Trip flight = flight(DAY);
        host.app.getSharedPreferences("contacts", Context.MODE_PRIVATE).edit()
                .putString(flight.resourceUri(), "{\"name\":\"王经理\",\"phone\":\"13800000001\"}").apply();
        signIn();
        open(flight);
        menu(R.id.action_delete);
        press(DialogAction.POSITIVE);

        // One delete clears four places: the server's item, the cached sub-itinerary, the item's
        // contacts key and the itinerary cache file.
        assertNull(store.trip(flight.resourceUri()));
        assertTrue(host.top() instanceof MainActivity);
        assertNull(cached(flight));
        assertNull(contactsOf(flight));
        File file = new File(CacheDirs.getItineraryDir(host.app), String.valueOf(flight.itinerary.id));
        assertFalse(Files.readString(file.toPath()).contains(flight.resourceUri()));
    }

    @Test
    public void anItemGoneFromTheServerCountsAsDeletedWhileAFailureKeepsIt() throws Exception {
        Store.Trip gone = flight(DAY), kept = custom();
        signIn();
        open(gone);
        // Deleted behind the app's back, so the server answers 404, and the page treats that as a
        // successful delete.
        store.deleteTrip(gone); // deleted elsewhere: the server answers 404
        menu(R.id.action_delete);
        press(DialogAction.POSITIVE);
        assertTrue(host.top() instanceof MainActivity);
        assertNull(cached(gone));

        open(kept);
        // With the server stopped, the delete fails. A network_error toast shows, and both the
        // page and the cached item stay.
        server.stop();
        menu(R.id.action_delete);
        press(DialogAction.POSITIVE);
        assertEquals(host.app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof EventDetailActivity);
        assertNotNull(cached(kept));
    }

    @Test
    public void shareSendsTheItemsShortLinkAndHandsSignOnResultsToTheShareService() throws Exception {
        Store.Trip flight = flight(DAY);
        signIn();
        EventDetailActivity detail = open(flight);
        shadowOf(detail).clickMenuItem(R.id.action_share);
        // The share starts a chooser whose EXTRA_INTENT is the actual send; its text ends with a
        // space and the item's short link.
        Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(" https://trip-app.example/f/" + flight.shorturl));

        // A one-element array, because the anonymous handler cannot assign a local variable.
        int[] answered = {0};
        ShareHelper.socialService.getConfig().setSsoHandler(new UMSsoHandler() {
            @Override
            public int getRequestCode() {
                return 4711;
            }

            @Override
            public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
                answered[0] = resultCode;
            }
        });
        // A result carrying the handler's request code, 4711, is passed on to its
        // authorizeCallBack with the same result code.
        detail.onActivityResult(4711, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, answered[0]);
    }

    @Test
    public void aTrainWithoutAnArrivalTimeSharesItsDeparture() throws Exception {
        Store.Trip train = add("traintrip", "train_number", "D321", "depart_station", "北京南",
                "arrival_station", "上海虹桥", "depart_time", DAY + "T21:00:00");
        signIn();
        EventDetailActivity detail = open(train);
        shadowOf(detail).clickMenuItem(R.id.action_share);
        Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        // With no arrival time, the shared text starts from the departure: train number, month and
        // day, 21:00 and the departure station.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(
                "列车 D321，" + DAY.getMonthValue() + "月" + DAY.getDayOfMonth() + "日 21:00 从 北京南 出发"));
    }

    // ---- the note ----

    @Test
    public void theNoteIsSavedOnTheServerAndShownOnThePage() throws Exception {
        Store.Trip palace = custom();
        signIn();
        EventDetailActivity detail = open(palace);
        // Tapping the note row opens the note editor; saving returns to this same page, which
        // shows the note, and the server field and the cached sub-itinerary hold it too.
        detail.findViewById(R.id.event_description).performClick();
        host.follow();
        EventNoteActivity note = (EventNoteActivity) host.top();
        note.form_note.setText("带上相机");
        menu(R.id.action_ok);

        assertSame(detail, host.top());
        assertEquals("带上相机", text(R.id.event_description));
        assertEquals("带上相机", palace.fields.get("description"));
        assertEquals("带上相机", cached(palace).description);
    }

    // ---- contacts ----

    /** The phone's contacts: numbers with their contact's name, as the contacts provider keeps them. */
    public static class PhoneBook extends SingleTableProvider {
        /**
         * Columns display_name and data1 are the names behind Phone.DISPLAY_NAME and Phone.NUMBER,
         * so rows inserted through Phone.CONTENT_URI fill them.
         */
        public PhoneBook() {
            super("phones", "_id INTEGER PRIMARY KEY, display_name TEXT, data1 TEXT");
        }
    }

    void phoneBook(String name, String number) {
        // Inserts one name and number through the content resolver; it reaches PhoneBook only
        // after the provider is registered under the contacts authority, as the test below does
        // first.
        ContentValues values = new ContentValues();
        values.put(Phone.DISPLAY_NAME, name);
        values.put(Phone.NUMBER, number);
        host.app.getContentResolver().insert(Phone.CONTENT_URI, values);
    }

    /** From the event page to its contacts. */
    EventContactsActivity openContacts(EventDetailActivity detail) throws Exception {
        // Tapping the contacts row of the page opens the item's contact list.
        detail.findViewById(R.id.event_contacts_container).performClick();
        host.follow();
        return (EventContactsActivity) host.top();
    }

    @Test
    public void contactsAreAddedFromThePhoneBookOrByHand() throws Exception {
        Robolectric.setupContentProvider(PhoneBook.class, "com.android.contacts");
        phoneBook("王经理", "13800000001");
        phoneBook("李司机", "13900000002");
        Store.Trip palace = custom();
        signIn();
        EventDetailActivity detail = open(palace);
        EventContactsActivity contacts = openContacts(detail);

        contacts.contact_add.performClick();
        host.follow();
        EditContactActivity edit = (EditContactActivity) host.top();
        edit.name.setText("王");
        ListView suggestions = edit.auto_complete;
        // Polls up to 50 times 20 ms, idling the main looper each time, until the suggestions list
        // shows exactly the one matching entry.
        for (int i = 0; i < 50 && suggestions.getCount() != 1; i++) {
            Thread.sleep(20); // the phone book is read off the main thread
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, suggestions.getCount());
        // Choosing the suggestion adds that contact with its phone-book number.
        tap("王经理");

        contacts.contact_add.performClick();
        host.follow();
        edit = (EditContactActivity) host.top();
        edit.name.setText("前台");
        edit.phone.setText("010-65137766");
        menu(R.id.action_ok);
        assertSame(contacts, host.top());
        assertEquals(2, contacts.contact_list.getAdapter().getCount());
        back();

        assertEquals("王经理、前台", text(R.id.event_contacts));
        // Contacts are stored in the order they were added, one JSON object per line, and the page
        // lists their names in that order.
        assertEquals("{\"name\":\"王经理\",\"phone\":\"13800000001\"}\n{\"name\":\"前台\",\"phone\":\"010-65137766\"}",
                contactsOf(palace));
    }

    @Test
    public void aContactIsDialledTextedEditedAndDeleted() throws Exception {
        Store.Trip palace = custom();
        host.app.getSharedPreferences("contacts", Context.MODE_PRIVATE).edit()
                .putString(palace.resourceUri(), "{\"name\":\"王经理\",\"phone\":\"13800000001\"}").apply();
        signIn();
        EventContactsActivity contacts = openContacts(open(palace));
        View row = contacts.contact_list.getChildAt(0);

        row.findViewById(R.id.contact_dial).performClick();
        // The dial button's intent carries a tel: URI with the contact's number; the SMS button's
        // carries smsto:.
        assertEquals("tel:13800000001", started().getDataString());
        row.findViewById(R.id.contact_sms).performClick();
        Intent sms = started();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:13800000001", sms.getDataString());
        row.performClick();
        // Tapping the row itself offers a choice list, and its call entry starts a dial intent.
        choose("拨打电话");
        assertEquals(Intent.ACTION_DIAL, started().getAction());

        row.findViewById(R.id.contact_more).performClick();
        choose("编辑");
        // choose() does not follow, so the edit screen is brought up here.
        host.follow();
        EditContactActivity edit = (EditContactActivity) host.top();
        assertEquals("13800000001", edit.phone.getText().toString());
        edit.phone.setText("13800000009");
        menu(R.id.action_ok);
        assertEquals("{\"name\":\"王经理\",\"phone\":\"13800000009\"}", contactsOf(palace));

        contacts.contact_list.getChildAt(0).findViewById(R.id.contact_more).performClick();
        choose("删除");
        assertEquals(0, contacts.contact_list.getAdapter().getCount());
        // Removing the last contact leaves an empty string under the key rather than removing it.
        assertEquals("", contactsOf(palace));
    }

    @Test
    public void aContactLineThatDoesNotParseIsSkipped() throws Exception {
        Store.Trip palace = custom();
        host.app.getSharedPreferences("contacts", Context.MODE_PRIVATE).edit().putString(palace.resourceUri(),
                "{\"name\":\"王经理\",\"phone\":\"13800000001\"}\n{broken\n{\"name\":\"没有电话\"}").apply();
        signIn();
        EventDetailActivity detail = open(palace);
        assertEquals("王经理", text(R.id.event_contacts));
        assertEquals(1, openContacts(detail).contact_list.getAdapter().getCount());
    }

    // ---- the other version's travellers screen ----

    @Test
    public void theEventTravellersScreenListsTheItemsTravellersAndInvites() throws Exception {
        Store.Trip flight = flight(DAY);
        flight.travellers.add(ann);
        signIn();
        // Started directly with the itinerary id and resource URI, the extras this screen reads.
        host.start(new Intent(host.app, EventTravellersActivity.class).putExtra("itineraryId", flight.itinerary.id)
                .putExtra("resource_uri", flight.resourceUri()), host.top(), -1);
        host.follow();
        // Each traveller is listed by nickname and by account email.
        assertNotNull(shown("安"));
        assertNotNull(shown("ann@example.com"));

        menu(R.id.action_add);
        assertTrue(host.top() instanceof InviteActivity);
        // The add action opens the invite screen with a URL that ends in the item's kind and its
        // invite token.
        assertTrue(host.top().getIntent().getStringExtra("invite_url")
                .endsWith("/trip/accept_invite_trip/flighttrip/" + flight.inviteToken));
    }
}
