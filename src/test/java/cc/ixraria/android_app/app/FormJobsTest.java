/*
 * Drives the trip-item forms end to end under Robolectric: each test signs in against an
 * in-process backend store, opens a create or edit form with a fixed set of extras, fills its
 * fields directly or through picker screens and list dialogs, and saves through the OK menu item.
 * It then checks both the store's trip fields and the app's cached itinerary. Every helper works
 * on the inherited host, server and user, and calls host.follow() after each click or text change
 * so the next screen is on top before the next step inspects it. The final group of tests pins the
 * rules the forms rely on.
 */
package cc.ixraria.android_app.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import cc.ixraria.android_app.app.json.AutoCompleteFlight;
import cc.ixraria.android_app.app.json.AutoCompletePlace;
import cc.ixraria.android_app.app.json.AutoCompleteTrainline;
import cc.ixraria.android_app.app.json.Itinerary;
import cc.ixraria.android_app.app.json.JsonTypedObject;
import cc.ixraria.android_app.app.json.Point;
import cc.ixraria.server.Json;
import cc.ixraria.server.Store;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Adding and editing trip items: the forms and their pickers, against the replacement backend. */
@RunWith(RobolectricTestRunner.class)
public class FormJobsTest extends JobTest {
    /**
     * Runs before every test, so each test starts with a freshly created account; inbox() and
     * addTrip() read the resulting user.
     */
    @Before
    public void createTheAccount() {
        user = server.store().createUser("li@example.com", PASSWORD);
    }

    /**
     * Returns the account's default itinerary from the store. openNew, stored and addTrip all
     * target it unless a test passes another itinerary.
     */
    Store.Itinerary inbox() {
        return server.store().defaultItinerary(user);
    }

    /**
     * Looks up the app-side copy of the inbox by the same id. Tests use it to show that a save
     * also reached the data the app displays, not only the store.
     */
    Itinerary cached() {
        return IxrariaApp.cachedItineraries.findItinerary(inbox().id);
    }

    /**
     * Returns the store's live list for one trip kind, such as "flighttrip" or "hotelstay". Tests
     * call it after save() and index the newest entry with get(0).
     */
    List<Store.Trip> stored(String kind) {
        return inbox().trips.get(kind);
    }

    /** A form opened the way the add-item menu opens it (ItineraryDialogCallbacks). */
    Activity openNew(Class<? extends Activity> form) throws Exception {
        // Shorthand for the inbox itinerary.
        return openNew(form, inbox().id);
    }

    /**
     * The itinerary is read from the app cache rather than the store, so callers sign in first. If
     * findItinerary returns null, it.id throws before any form opens.
     */
    Activity openNew(Class<? extends Activity> form, int itinerary) throws Exception {
        Itinerary it = IxrariaApp.cachedItineraries.findItinerary(itinerary);
        return startForResult(new Intent(host.app, form).putExtra("itinerary", it.id).putExtra("description", it.description)
                .putExtra("start_date", it.start_date).putExtra("is_china_city", it.is_china_city)
                .putExtra("dest_city", it.dest_city));
    }

    /** An editor opened the way an event's edit action opens it (EventDetailActivity). */
    Activity openOld(Class<? extends Activity> form, Itinerary.SubItinerary old) throws Exception {
        // Always edits within the inbox. The old item travels as an extra, and its resource_uri is
        // passed as "uri" so the save targets that existing item.
        Itinerary it = cached();
        return startForResult(new Intent(host.app, form).putExtra("itinerary", it.id).putExtra("old", old)
                .putExtra("start_date", it.start_date).putExtra("is_china_city", it.is_china_city)
                .putExtra("dest_city", it.dest_city).putExtra("uri", old.resource_uri));
    }

    /** The top screen starts the intent for a result, and the host follows. */
    Activity startForResult(Intent intent) throws Exception {
        // Request code 0 with the current top screen as caller, so the form's result comes back to
        // the screen that opened it.
        host.top().startActivityForResult(intent, 0);
        host.follow();
        return host.top();
    }

    /**
     * Sets the text directly, with no keyboard or focus involved. The id must resolve to a
     * TextView or a subclass, otherwise the cast throws.
     */
    void type(int id, String text) {
        ((TextView) host.top().findViewById(id)).setText(text);
    }

    /**
     * Reads from the given activity rather than the top one, so a form can still be checked after
     * a picker or chooser has been opened over it.
     */
    String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The form's OK action. */
    void save() throws Exception {
        // Invokes the OK item through the shadow menu. The follow then lets the form finish, or
        // lets it open a chooser or a manual form when the backend's answer requires one.
        shadowOf(host.top()).clickMenuItem(R.id.action_ok);
        host.follow();
    }

    /** Taps the field, which opens a picker, types the query there and taps the row shown as row. */
    AutoCompleteActivity pick(int field, String query, String row) throws Exception {
        // The click is expected to open a picker. The cast below fails if a different screen ends
        // up on top.
        host.top().findViewById(field).performClick();
        host.follow();
        AutoCompleteActivity picker = (AutoCompleteActivity) host.top();
        // Results reach auto_complete only after the follow, so tapRow runs afterwards.
        picker.textView.setText(query);
        host.follow();
        // The picker is returned so that a caller can check which picker class the field opened.
        tapRow(picker.auto_complete, row);
        return picker;
    }

    /** Taps the list row holding a text (or hint) equal to row. */
    void tapRow(ListView list, String row) throws Exception {
        // Each row is built with getView(i, null, list) instead of being read from laid-out
        // children, because the ListView is never measured in these tests. performItemClick passes
        // i as both position and id.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View view = list.getAdapter().getView(i, null, list);
            if (holds(view, row)) {
                list.performItemClick(view, i, i);
                host.follow();
                return;
            }
        }
        // Failing names the top screen, which shows whether the tap or query landed on the
        // expected picker.
        throw new AssertionError("no row " + row + " on " + host.top().getClass().getSimpleName());
    }

    /**
     * Depth-first search through the view tree for a TextView whose text or hint equals the given
     * text. A missing hint becomes the string "null" through String.valueOf, so it never matches
     * ordinary labels.
     */
    static boolean holds(View view, String text) {
        if (view instanceof TextView && (text.contentEquals(((TextView) view).getText())
                || text.equals(String.valueOf(((TextView) view).getHint())))) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (holds(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Walks nested maps starting from trip.fields. For example, at(flight, "arrival_airport",
     * "airport_code") returns fields.get("arrival_airport").get("airport_code"). A missing last
     * key yields null, a missing middle key throws NullPointerException, and an empty path returns
     * the fields map itself.
     */
    @SuppressWarnings("unchecked")
    static Object at(Store.Trip trip, String... path) {
        Object v = trip.fields;
        for (String key : path) {
            v = ((Map<String, Object>) v).get(key);
        }
        return v;
    }

    /** Chooses the item with this text in the list dialog on top (material-dialogs). */
    void choose(String item) throws Exception {
        // Takes whichever dialog Robolectric saw last, so the tap that opens the list must come
        // immediately before this call.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.getRecyclerView();
        // A RecyclerView has no child views until it is measured and laid out. The fixed 480 by
        // 1600 box binds enough rows for these lists, and items below that height would not be
        // found.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (holds(list.getChildAt(i), item)) {
                list.getChildAt(i).performClick();
                host.follow();
                return;
            }
        }
        throw new AssertionError("no item " + item);
    }

    /** An itinerary in a Chinese city, whose forms search places in that city. */
    Store.Itinerary shanghai() {
        // Creates a second itinerary next to the inbox. Tests pass its id to openNew and read
        // trips from the returned object rather than through stored().
        return server.store().addItinerary(user, "上海之行", new Store.City(99, "上海", true));
    }

    /** The resource URI of a hotel of the backend's hotel table. */
    String hotel(String name) {
        // Linear scan of the store's hotel table by name, where the first match wins. A hotel with
        // id 7, for example, yields "/info/api/place_api/hotel/7/", which becomes the stay's
        // hotel_name value.
        for (Map<String, Object> h : server.store().hotels()) {
            if (name.equals(h.get("hotel_name"))) {
                return "/info/api/place_api/hotel/" + h.get("id") + "/";
            }
        }
        throw new AssertionError("no hotel " + name);
    }

    Store.Trip addTrip(String kind, Object... keysAndValues) {
        // Keys and values alternate and are handed to fields(). Tests keep the returned Trip and
        // read it after save(), expecting the edit to appear on that same object.
        return server.store().addTrip(user, kind, inbox().resourceUri(), fields(keysAndValues));
    }

    /** Adds a stay at 北京饭店 (with these fields more), signs in and opens it in its editor. */
    Store.Trip openBeijingStay(Object... more) throws Exception {
        // The extra fields are appended after the base fields, so the stay always has a hotel and
        // check-in and check-out dates.
        List<Object> fields = new ArrayList<>(List.of("hotel_name", hotel("北京饭店"),
                "checkin_date", "2030/05/06", "checkout_date", "2030/05/08"));
        fields.addAll(List.of(more));
        Store.Trip stay = addTrip("hotelstay", fields.toArray());
        // Signing in only after the stay exists lets the cache hold it. hotelstay[0] assumes it is
        // the only stay.
        signIn();
        openOld(EditHotelActivity.class, cached().hotelstay[0]);
        return stay;
    }

    // ---- the jobs ----

    @Test
    public void addAFlightByNumberFromTheAddMenu() throws Exception {
        // Goes through the real entry path: floating button, then the "create" dialog fragment,
        // then its flight entry.
        MainActivity main = signIn();
        main.findViewById(R.id.floating_button).performClick();
        host.follow();
        DialogFragment menu = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("create");
        menu.getDialog().findViewById(R.id.new_event_flight).performClick();
        host.follow();
        assertTrue(host.top() instanceof CreateFlightActivity);

        // The number is typed in lower case; the stored "CA1501" shows that the form upper-cases
        // it before looking it up.
        type(R.id.form_flight_number, "ca1501");
        type(R.id.form_flight_depart_date, "2030-05-06");
        save();

        // Back on the main screen means the create form saved in one step and finished. The depart
        // time and arrival airport come from the backend's flight data, not from the form.
        assertEquals(main, host.top());
        Store.Trip flight = stored("flighttrip").get(0);
        assertEquals("CA1501", flight.text("flight_number"));
        assertEquals("2030-05-06T08:00:00", flight.text("depart_time"));
        assertEquals("SHA", at(flight, "arrival_airport", "airport_code"));
        assertEquals("CA1501", cached().flighttrip[0].flight_number);
    }

    @Test
    public void aFlightNumberWithSeveralLegsAsksWhichOne() throws Exception {
        signIn();
        openNew(CreateFlightActivity.class);
        type(R.id.form_flight_number, "3U8881");
        type(R.id.form_flight_depart_date, "2030-05-06");
        save();

        // A number with two legs on that date opens a chooser instead of saving. Each row reads
        // number, two spaces, then departure and arrival times.
        SelectFlightActivity chooser = (SelectFlightActivity) host.top();
        assertEquals(2, chooser.list.getAdapter().getCount());
        tapRow(chooser.list, "3U8881  11:30 - 15:20");

        Store.Trip flight = stored("flighttrip").get(0);
        assertEquals("PEK", at(flight, "depart_airport", "airport_code"));
        // The stored times belong to the tapped leg: it departs at 11:30 and arrives at 15:20 on
        // the typed date.
        assertEquals("2030-05-06T15:20:00", flight.text("arrival_time"));
    }

    @Test
    public void anUnknownFlightNumberIsAddedByHandWithAirportsInTheirOwnOffsets() throws Exception {
        signIn();
        CreateFlightActivity create = (CreateFlightActivity) openNew(CreateFlightActivity.class);
        type(R.id.form_flight_number, "ZZ901");
        type(R.id.form_flight_depart_date, "2030-05-06");
        save();

        // An unknown number makes the create form hand over to the manual editor, prefilled with
        // the number and with the arrival date defaulting to the departure date.
        EditFlightActivity form = (EditFlightActivity) host.top();
        assertEquals("ZZ901", text(form, R.id.form_flight_number));
        assertEquals("2030-05-06", text(form, R.id.form_flight_arrival_date));
        pick(R.id.form_flight_depart_airport, "pek", "北京首都国际机场(PEK)");
        pick(R.id.form_flight_arrival_airport, "成田", "东京成田国际机场(NRT)");
        type(R.id.form_flight_depart_time, "09:00");
        type(R.id.form_flight_arrival_time, "13:10");
        save();

        // The create form is destroyed once the manual editor saves, so the two screens close
        // together and the user returns to the main screen.
        assertTrue(create.isDestroyed());
        Store.Trip flight = stored("flighttrip").get(0);
        // The arrival time is stored exactly as typed, as local time at the arrival airport, and
        // its own offset is stored beside it.
        assertEquals("2030-05-06T13:10:00", flight.text("arrival_time"));
        assertEquals("GMT+9", flight.text("arrival_time_offset"));
        assertEquals("东京", at(flight, "arrival_airport", "city_name"));
    }

    @Test
    public void editingAFlightShowsAndKeepsEachAirportsTimeAndPutsToItsOwnUri() throws Exception {
        // Stored times carry no offset; the form must show them unchanged rather than shifted into
        // the device's time zone.
        Store.Trip trip = addTrip("flighttrip", "flight_number", "MU523", "depart_time", "2030-05-06T09:00:00",
                "arrival_time", "2030-05-06T12:55:00", "depart_airport", "浦东机场(PVG)", "arrival_airport", "NRT");
        signIn();
        EditFlightActivity form = (EditFlightActivity) openOld(EditFlightActivity.class, cached().flighttrip[0]);
        assertEquals("09:00", text(form, R.id.form_flight_depart_time));
        assertEquals("12:55", text(form, R.id.form_flight_arrival_time));
        assertEquals("东京成田国际机场(NRT)", text(form, R.id.form_flight_arrival_airport));
        // Reopened on the chosen airport, the picker finds it.
        form.findViewById(R.id.form_flight_arrival_airport).performClick();
        host.follow();
        // Reopened on an already chosen airport, the picker searches for that value and lists
        // exactly one row. Finishing the picker without a tap leaves the form unchanged.
        assertEquals(1, ((AutoCompleteActivity) host.top()).auto_complete.getAdapter().getCount());
        host.top().finish();
        host.follow();

        type(R.id.form_reservation, "K7Q2PZ");
        save();

        // Still one flight after saving, so the edit went to the existing item's URI instead of
        // adding a new one. The arrival time is kept and gains the arrival airport's offset.
        assertEquals(1, stored("flighttrip").size());
        assertEquals("K7Q2PZ", trip.text("reservation"));
        assertEquals("2030-05-06T12:55:00", trip.text("arrival_time"));
        assertEquals("GMT+9", trip.text("arrival_time_offset"));
        assertEquals("K7Q2PZ", cached().flighttrip[0].reservation);
    }

    @Test
    public void aTwoStationTrainIsAddedAtOnceWithItsTimesFromTheDateAndDayOffsets() throws Exception {
        signIn();
        openNew(CreateTrainActivity.class);
        type(R.id.form_train_number, "z11");
        type(R.id.form_train_depart_date, "2030-05-06");
        save();

        // No chooser appears for a two-station train. The arrival is 07:00 on the day after the
        // 21:05 departure, because the train data gives a day offset that is added to the typed
        // date.
        Store.Trip train = stored("traintrip").get(0);
        assertEquals("Z11", train.text("train_number"));
        assertEquals("2030-05-06T21:05:00", train.text("depart_time"));
        assertEquals("2030-05-07T07:00:00", train.text("arrival_time"));
        assertEquals("武汉市江汉区发展大道", at(train, "arrival_station", "address"));
    }

    @Test
    public void aLongerTrainAsksForTheBoardingAndTheLeavingStation() throws Exception {
        signIn();
        openNew(CreateTrainActivity.class);
        type(R.id.form_train_number, "K157");
        type(R.id.form_train_depart_date, "2030-05-07");
        save();

        // A train with more stops lists every station as name, two spaces, time. The first tap
        // sets the boarding station and the second sets the leaving station; both times fall on
        // the typed date.
        SelectTrainStationActivity chooser = (SelectTrainStationActivity) host.top();
        tapRow(chooser.list, "石家庄  00:36");
        tapRow(chooser.list, "武昌  09:10");

        Store.Trip train = stored("traintrip").get(0);
        assertEquals("石家庄", at(train, "depart_station", "name"));
        assertEquals("2030-05-07T00:36:00", train.text("depart_time"));
        assertEquals("2030-05-07T09:10:00", train.text("arrival_time"));
    }

    @Test
    public void aTrainIsAddedByHandWithItsPassengers() throws Exception {
        signIn();
        // The manual editor opened directly as a new item rather than through a failed lookup.
        EditTrainActivity form = (EditTrainActivity) openNew(EditTrainActivity.class);
        type(R.id.form_train_number, "D301");
        type(R.id.form_train_depart_date, "2030-05-06");
        type(R.id.form_train_depart_time, "08:00");
        pick(R.id.form_train_depart_station, "北京", "北京南");
        pick(R.id.form_train_arrival_station, "天津", "天津");
        type(R.id.form_train_arrival_date, "2030-05-06");
        type(R.id.form_train_arrival_time, "08:35");
        // Each tap on the add-passenger button adds a row to form_passengers; child 0 is the row
        // just added.
        host.click("添加乘客");
        View row = form.form_passengers.getChildAt(0);
        ((TextView) row.findViewById(R.id.form_train_passenger_name)).setText("李雷");
        ((TextView) row.findViewById(R.id.form_train_car_number)).setText("05");
        ((TextView) row.findViewById(R.id.form_train_seat_number)).setText("12F");
        save();

        Store.Trip train = stored("traintrip").get(0);
        // The latitude comes from the picked station's data. The check compares it as a string, so
        // it passes whether the store holds a Double or some other number type.
        assertEquals("39.8652", String.valueOf(at(train, "depart_station", "lat")));
        assertEquals("天津", at(train, "arrival_station", "name"));
        List<?> passengers = (List<?>) train.fields.get("passenger");
        assertEquals(1, passengers.size());
        assertEquals("12F", ((Map<?, ?>) passengers.get(0)).get("seat_number"));
        assertEquals("李雷", cached().traintrip[0].passenger[0].name);
    }

    @Test
    public void aHotelStayIsAddedWithAHotelFromThePicker() throws Exception {
        signIn();
        openNew(CreateHotelActivity.class);
        pick(R.id.form_hotel_name, "和平", "上海和平饭店");
        type(R.id.form_hotel_checkin_time, "2030-05-06");
        type(R.id.form_hotel_checkout_time, "2030-05-08");
        save();

        // The stay's hotel_name field is the hotel's whole record, including its phone. Dates
        // typed with dashes are stored with slashes.
        Store.Trip stay = stored("hotelstay").get(0);
        assertEquals("021-61386888", at(stay, "hotel_name", "hotel_phone"));
        assertEquals("2030/05/08", stay.text("checkout_date"));
        assertEquals("上海和平饭店", cached().hotelstay[0].hotel_name.hotel_name);
    }

    @Test
    public void editingAHotelStayPutsTheRoomsAndTimes() throws Exception {
        Store.Trip stay = openBeijingStay();
        EditHotelActivity form = (EditHotelActivity) host.top();
        assertEquals("北京饭店", text(form, R.id.form_hotel_name));
        // The field that takes the check-in date in the create form shows the check-in time in the
        // editor.
        assertEquals("14:00", text(form, R.id.form_hotel_checkin_time));
        // setString sets the count without going through typing. The store receives the integer 2,
        // not the text.
        form.form_hotel_room_count.setString("2");
        type(R.id.form_hotel_room_type, "大床房");
        type(R.id.form_hotel_checkout_time, "11:00");
        save();

        assertEquals(1, stored("hotelstay").size());
        assertEquals(2, stay.fields.get("number_of_rooms"));
        assertEquals("大床房", stay.text("room_type"));
        // The time typed in the check-out field is saved as latest_checkout_time with seconds
        // added.
        assertEquals("11:00:00", stay.text("latest_checkout_time"));
        assertEquals("大床房", cached().hotelstay[0].room_type);
    }

    @Test
    public void theHotelAddressAndPhoneScreensUpdateTheStaysHotel() throws Exception {
        Store.Trip stay = addTrip("hotelstay", "hotel_name", hotel("上海和平饭店"),
                "checkin_date", "2030/05/06", "checkout_date", "2030/05/08");
        signIn();
        // These screens are started directly with the hotel URI, the stay URI, the current
        // position and the current phone as extras.
        Intent intent = new Intent(host.app, EditHotelAddressActivity.class).putExtra("itineraryId", inbox().id)
                .putExtra("hotel_uri", hotel("上海和平饭店")).putExtra("hotel_stay_uri", stay.resourceUri())
                .putExtra("hotel_latlng", Point.create(31.2405, 121.4903)).putExtra("hotel_phone", "021-61386888")
                .putExtra("defaultText", "上海市黄浦区南京东路20号");
        AutoCompleteActivity address = (AutoCompleteActivity) startForResult(intent);
        address.textView.setText("外滩");
        host.follow();
        tapRow(address.auto_complete, "外滩");
        // The address is written as soon as a row is tapped, with no OK step. The new coordinates
        // are those of the picked place.
        assertEquals("上海市黄浦区中山东一路", at(stay, "hotel_name", "hotel_addr"));
        assertEquals(31.24, at(stay, "hotel_name", "hotel_lat"));

        // The same intent is reused with another target class and one more extra. The phone screen
        // saves through OK like a form.
        startForResult(intent.setClass(host.app, EditHotelPhoneActivity.class).putExtra("hotel_address", "上海市黄浦区中山东一路"));
        type(R.id.form_hotel_phone, "021-66668888");
        save();
        assertEquals("021-66668888", at(stay, "hotel_name", "hotel_phone"));
        assertEquals("021-66668888", cached().hotelstay[0].hotel_name.hotel_phone);
    }

    @Test
    public void aCarRentalTakesItsCompanyStationsAndCost() throws Exception {
        signIn();
        openNew(EditCarrentalActivity.class);
        // The company field opens a list dialog instead of a picker, so choose() taps its item
        // right after the click.
        host.top().findViewById(R.id.form_company_name).performClick();
        choose("一嗨租车");
        pick(R.id.form_carrental_pickup_station, "虹桥", "上海虹桥火车站店");
        pick(R.id.form_carrental_dropoff_station, "浦东", "上海浦东机场店");
        type(R.id.form_carrental_pickup_date, "2030-05-06");
        type(R.id.form_carrental_pickup_time, "10:00");
        type(R.id.form_carrental_dropoff_date, "2030-05-08");
        type(R.id.form_carrental_dropoff_time, "18:00");
        type(R.id.event_cost, "480");
        host.top().findViewById(R.id.event_cost_currency).performClick();
        choose("美元 (USD)");
        save();

        Store.Trip car = stored("carrental").get(0);
        assertEquals("一嗨租车", at(car, "pickup", "company"));
        assertEquals("上海市浦东新区浦东机场2号航站楼", at(car, "dropoff", "address"));
        // The typed "480" is stored as a double. The currency is stored as an object, and name_en
        // holds its code.
        assertEquals(480.0, car.fields.get("total_price"));
        assertEquals("USD", at(car, "currency", "name_en"));
    }

    @Test
    public void aCustomActivityInAChineseCityTakesItsPlaceFromTheCitysSearch() throws Exception {
        Store.Itinerary shanghai = shanghai();
        signIn();
        EditCustomActivity form = (EditCustomActivity) openNew(EditCustomActivity.class, shanghai.id);
        type(R.id.form_activity_name, "夜游");
        type(R.id.form_activity_time, "19:30");
        form.form_activity_place.performClick();
        host.follow();
        ChinesePlacePickerActivity picker = (ChinesePlacePickerActivity) host.top();
        picker.textView.setText("东");
        host.follow();
        // In a city flagged as Chinese, the place field opens the Chinese place picker. Its first
        // row is the typed text itself, followed by the matches.
        assertEquals(3, picker.auto_complete.getAdapter().getCount()); // the typed text, 东方明珠, 外滩
        tapRow(picker.auto_complete, "东方明珠");
        // Picking a place fills the address field in the form at once, before any save.
        assertEquals("上海市浦东新区世纪大道1号", text(form, R.id.form_activity_address));
        save();

        Store.Trip activity = shanghai.trips.get("customactivity").get(0);
        assertEquals("东方明珠", activity.text("activity_place"));
        assertEquals(121.4998, activity.fields.get("activity_lng"));
    }

    @Test
    public void theTrainlineAndFlightPickersListWhatTheyFind() throws Exception {
        signIn();
        // Pickers are started directly with request code -1. The chosen item comes back as the
        // "result" parcelable in the result intent, read through the shadow.
        AutoCompleteActivity trainlines = (AutoCompleteActivity) host.start(
                new Intent(host.app, TrainlinePickerActivity.class), host.top(), -1);
        trainlines.textView.setText("g");
        host.follow();
        tapRow(trainlines.auto_complete, "G7 北京南-上海虹桥");
        assertEquals("G7", ((AutoCompleteTrainline) shadowOf(trainlines).getResultIntent().getParcelableExtra("result")).label);

        AutoCompleteActivity flights = (AutoCompleteActivity) host.start(
                new Intent(host.app, FlightPickerActivity.class), host.top(), -1);
        flights.textView.setText("MU523");
        host.follow();
        tapRow(flights.auto_complete, "浦东机场 至 成田机场");
        assertEquals("MU523", ((AutoCompleteFlight) shadowOf(flights).getResultIntent().getParcelableExtra("result")).number);
    }

    @Test
    public void aTransitLegArrivesAfterThePickedDuration() throws Exception {
        Store.Itinerary shanghai = shanghai();
        signIn();
        EditTransitActivity form = (EditTransitActivity) openNew(EditTransitActivity.class, shanghai.id);
        type(R.id.form_transit_name, "机场大巴");
        type(R.id.form_depart_date, "2030-05-06");
        type(R.id.form_depart_time, "09:15");
        pick(R.id.form_depart_place, "外滩", "外滩");
        // The arrival field opens the Chinese place picker because the itinerary's city is flagged
        // as Chinese.
        assertTrue(pick(R.id.form_arrival_place, "浦东机场", "浦东机场") instanceof ChinesePlacePickerActivity);
        form.form_timecost.performClick();
        host.follow();
        // The duration picker is a TimePickerDialog shown by the fragment tagged "timeCostPicker";
        // updateTime sets 1 hour 45 minutes.
        TimePickerDialog duration = (TimePickerDialog) ((DialogFragment) form.getSupportFragmentManager()
                .findFragmentByTag("timeCostPicker")).getDialog();
        duration.updateTime(1, 45);
        duration.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.follow();
        assertEquals("1小时45分钟", text(form, R.id.form_timecost));
        save();

        Store.Trip leg = shanghai.trips.get("traffic").get(0);
        // The arrival time is the departure plus the picked duration: 09:15 plus 1:45 gives 11:00
        // on the same date.
        assertEquals("2030-05-06T11:00:00", leg.text("arrival_time"));
        assertEquals(31.24, leg.fields.get("depart_lat"));
        assertEquals("浦东机场", leg.text("arrival_place"));
    }

    @Test
    public void editingAHotelStayKeepsARetypedRoomCountAndTheHotelPickedBeforeARotation() throws Exception {
        Store.Trip stay = openBeijingStay();
        EditHotelActivity form = (EditHotelActivity) host.top();
        // "1间" selected whole and deleted, then 3 typed
        form.form_hotel_room_count.selectAll();
        form.form_hotel_room_count.getText().delete(0, form.form_hotel_room_count.length());
        form.form_hotel_room_count.getText().append("3");
        pick(R.id.form_hotel_name, "和平", "上海和平饭店");
        // The activity is recreated between picking and saving, so both the typed count and the
        // picked hotel must survive saved state.
        rotate();
        save();

        assertEquals(3, stay.fields.get("number_of_rooms"));
        assertEquals("上海和平饭店", at(stay, "hotel_name", "hotel_name"));
    }

    @Test
    public void editingATransitLegKeepsItsDurationAndThePlacePickedBeforeARotation() throws Exception {
        Store.Itinerary shanghai = shanghai();
        // Added through the store directly because the addTrip helper always targets the inbox.
        Store.Trip leg = server.store().addTrip(user, "traffic", shanghai.resourceUri(), fields("name", "机场大巴",
                "depart_time", "2030-05-06T09:15:00", "arrival_time", "2030-05-06T11:00:00", "depart_place", "外滩",
                "arrival_place", "浦东机场", "arrival_lat", 31.1443, "arrival_lng", 121.8083));
        signIn();
        // The old item is built by turning the stored trip into JSON and parsing it as
        // Itinerary.Traffic. No "uri" or "start_date" extras are given.
        startForResult(new Intent(host.app, EditTransitActivity.class).putExtra("itinerary", shanghai.id)
                .putExtra("old", JsonTypedObject.fromJson(Json.write(leg.toJson()), Itinerary.Traffic.class))
                .putExtra("is_china_city", true).putExtra("dest_city", "上海"));
        pick(R.id.form_arrival_place, "东", "东方明珠");
        rotate();
        save();

        // The departure, the arrival and the duration between them are unchanged; only the arrival
        // place and its coordinates change.
        assertEquals("2030-05-06T11:00:00", leg.text("arrival_time"));
        assertEquals("东方明珠", leg.text("arrival_place"));
        assertEquals(121.4998, leg.fields.get("arrival_lng"));
    }

    @Test
    public void editingACustomActivityKeepsThePlacePickedBeforeARotation() throws Exception {
        Store.Trip activity = addTrip("customactivity", "activity_name", "夜游", "activity_time", "2030-05-06T19:30:00",
                "activity_place", "外滩", "activity_address", "上海市黄浦区中山东一路", "activity_lat", 31.24, "activity_lng", 121.49);
        signIn();
        openOld(EditCustomActivity.class, cached().customactivity[0]);
        pick(R.id.form_activity_place, "东方", "东方明珠");
        rotate();
        save();

        assertEquals("东方明珠", activity.text("activity_place"));
        assertEquals(121.4998, activity.fields.get("activity_lng"));
    }

    // ---- the rules the forms rest on ----

    @Test
    public void aFormReopenedWithoutTheStoredTripsCloses() throws Exception {
        // Android makes the form again in a new process, and the device holds no trips yet.
        for (Class<? extends Activity> form : List.of(CreateFlightActivity.class, CreateTrainActivity.class,
                CreateHotelActivity.class, EditFlightActivity.class, EditTrainActivity.class, EditHotelActivity.class,
                EditCarrentalActivity.class, EditCustomActivity.class)) {
            // Started without signing in and with no caller, the form finds no cached itinerary 1
            // and must begin finishing during creation instead of failing on missing data.
            assertTrue(form.getSimpleName(), host.start(new Intent(host.app, form).putExtra("itinerary", 1), null, -1).isFinishing());
            host.follow();
        }
    }

    /**
     * Uses a German locale, where numbers are written with a decimal comma.
     */
    @Test
    @Config(qualifiers = "de-rDE")
    public void anUnchangedCostIsSavedWhereTheDeviceWritesADecimalComma() throws Exception {
        // The stay starts with a cost of 480.5, which the form shows in the German number style.
        // Saving without touching the cost must parse it back to the same value.
        Store.Trip stay = openBeijingStay("total_price", 480.5);
        type(R.id.form_reservation, "K7Q2PZ");
        save();

        assertEquals("K7Q2PZ", stay.text("reservation"));
        assertEquals(480.5, stay.fields.get("total_price"));
    }

    @Test
    public void requiredFieldsLeftEmptyAreRefusedWithTheirHint() throws Exception {
        // Only the time is filled, so the check for the missing name fires first.
        signIn();
        Activity form = openNew(EditCustomActivity.class);
        type(R.id.form_activity_time, "10:00");
        save();
        // Each refusal shows the empty field's hint as a toast, checking required fields in form
        // order: the name first, then the place.
        assertEquals("请填写活动名称", ShadowToast.getTextOfLatestToast());

        type(R.id.form_activity_name, "参观");
        save();
        assertEquals("请填写地点", ShadowToast.getTextOfLatestToast());
        // A refused form stays on top and nothing reaches the store.
        assertEquals(form, host.top());
        assertTrue(stored("customactivity").isEmpty());
    }

    @Test
    public void anEndBeforeItsStartIsRefused() throws Exception {
        signIn();
        // A check-out date one day before check-in must be refused.
        openNew(CreateHotelActivity.class);
        pick(R.id.form_hotel_name, "北京饭店", "北京饭店");
        type(R.id.form_hotel_checkin_time, "2030-05-06");
        type(R.id.form_hotel_checkout_time, "2030-05-05");
        save();
        assertEquals("结束时间需晚于开始时间", ShadowToast.getTextOfLatestToast());

        // The rental form opens over the refused hotel form. Its stations are typed rather than
        // picked, and the drop-off is one minute before pickup on the same day.
        openNew(EditCarrentalActivity.class);
        type(R.id.form_carrental_pickup_station, "北京南站店");
        type(R.id.form_carrental_dropoff_station, "北京南站店");
        type(R.id.form_carrental_pickup_date, "2030-05-06");
        type(R.id.form_carrental_pickup_time, "10:00");
        type(R.id.form_carrental_dropoff_date, "2030-05-06");
        type(R.id.form_carrental_dropoff_time, "09:59");
        save();
        assertEquals("结束时间需晚于开始时间", ShadowToast.getTextOfLatestToast());
        // Neither refused form stored anything.
        assertTrue(stored("hotelstay").isEmpty() && stored("carrental").isEmpty());
    }

    @Test
    public void anUnknownTrainNumberOpensTheManualForm() throws Exception {
        signIn();
        openNew(CreateTrainActivity.class);
        type(R.id.form_train_number, "G9999");
        type(R.id.form_train_depart_date, "2030-05-06");
        save();

        // As with flights, an unknown train number hands over to the manual editor, prefilled with
        // the number and the date.
        EditTrainActivity form = (EditTrainActivity) host.top();
        assertEquals("G9999", text(form, R.id.form_train_number));
        assertEquals("2030-05-06", text(form, R.id.form_train_depart_date));
    }

    @Test
    public void aPlaceForAnUnknownCityIsSearchedEverywhereAndTheTypedTextIsOffered() throws Exception {
        signIn();
        EditCustomActivity form = (EditCustomActivity) openNew(EditCustomActivity.class);
        form.form_activity_place.performClick();
        host.follow();
        // The inbox itinerary has no Chinese city, so the general place picker opens instead of
        // the city search.
        PlacePickerActivity picker = (PlacePickerActivity) host.top();
        picker.textView.setText("东京塔");
        host.follow();
        // A query with no match still lists one row: the typed text, offered as a place.
        assertEquals(1, picker.auto_complete.getAdapter().getCount());
        picker.textView.setText("东京");
        host.follow();
        // When a query does have matches, the typed text is still listed first, ahead of the found
        // places.
        assertEquals("东京", ((AutoCompletePlace) picker.adapter.getItemAt(0)).name);
    }
}
