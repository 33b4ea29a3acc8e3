/*
 * Checks that JsonTypedObject turns itinerary JSON into Itinerary objects and back. One fixture
 * for each item kind is spliced into a single itinerary document, parsed, inspected field by
 * field, written out with toString and parsed again. Other tests edit single fixtures through
 * JSONObject to probe required fields, fallbacks for absent or mistyped values, and the add,
 * replace and remove calls keyed on resource_uri. Expected instants are built with gmt8, so they
 * hold whatever the machine's default time zone is.
 */
package cc.ixraria.android_app.app.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ItineraryJsonTest {
    /**
     * Departure and arrival carry different offsets. The arrival clock time of 07:30 at GMT-05:00
     * is 12:30 UTC, which the tests expect as 20:30 in GMT+8. Only the arrival airport has
     * airport_lat, and arrival_terminal and reservation are absent so their defaults get
     * exercised.
     */
    static final String FLIGHT = "{'id':11,'resource_uri':'/trip/api/trip_api/flighttrip/11/','itinerary':'/trip/api/trip_api/itinerary/42/',"
            + "'description':'','notify_time':120,'shorturl':'f11','travellers':[],'total_price':1200,"
            + "'currency':{'id':1,'resource_uri':'/currency/api/v1/current/1/','name_en':'CNY','name_cn':'人民币','rate_to_rmb':100},"
            + "'flight_number':'CA1501','depart_time':'2026-12-20T08:00:00','arrival_time':'2026-12-20T07:30:00',"
            + "'depart_time_offset':'GMT+8','arrival_time_offset':'GMT-05:00','depart_terminal':'2',"
            + "'depart_airport':{'airport_name':'首都机场','airport_code':'PEK','city_name':'北京'},"
            + "'arrival_airport':{'airport_name':'肯尼迪机场','airport_code':'JFK','city_name':'纽约','airport_lat':40.64}}";
    /**
     * Has no time offsets, and its times are expected back as the same clock times in GMT+8.
     */
    static final String TRAIN = "{'id':7,'resource_uri':'/trip/api/trip_api/traintrip/7/','itinerary':'/trip/api/trip_api/itinerary/42/',"
            + "'description':'','notify_time':0,'shorturl':'r7','travellers':[{'username':'a@b.c'}],"
            + "'train_number':'G101','depart_time':'2026-12-22T09:00:00','arrival_time':'2026-12-22T13:30:00',"
            + "'depart_station':{'name':'北京南'},'arrival_station':{'name':'上海虹桥'},'passenger':[{'name':'张三','seat_number':'05A'}]}";
    /**
     * checkin_date uses dashes and checkout_date uses slashes. Each date is joined with its
     * earliest or latest time of day to form checkinDate and checkoutDate, and hotel_addr is
     * absent.
     */
    static final String HOTEL = "{'id':17,'resource_uri':'/trip/api/trip_api/hotelstay/17/','itinerary':'/trip/api/trip_api/itinerary/42/',"
            + "'description':'','notify_time':0,'shorturl':'h17','travellers':[],'checkin_date':'2026-12-22','earliest_checkin_time':'14:00:00',"
            + "'checkout_date':'2026/12/25','latest_checkout_time':'12:00:00','room_type':'大床房','reservation':'R1',"
            + "'hotel_name':{'hotel_name':'外滩酒店','hotel_phone':'021-1234'}}";
    static final String CAR = "{'id':3,'resource_uri':'/trip/api/trip_api/carrental/3/','itinerary':'/trip/api/trip_api/itinerary/42/',"
            + "'description':'','notify_time':0,'shorturl':'c3','travellers':[],'cartype':'SUV','reservation':'C9',"
            + "'pickup_time':'2026-12-23T10:00:00','dropoff_time':'2026-12-24T10:00:00',"
            + "'pickup':{'company':'一嗨','name':'虹桥站','address':'虹桥路1号'},'dropoff':{'company':'一嗨','name':'浦东站','address':'机场大道','latitude':31.1}}";
    static final String CUSTOM = "{'id':5,'resource_uri':'/trip/api/trip_api/customactivity/5/','itinerary':'/trip/api/trip_api/itinerary/42/',"
            + "'description':'看展','notify_time':0,'shorturl':'a5','travellers':[],'activity_name':'博物馆','activity_place':'上海博物馆',"
            + "'activity_address':'人民大道201号','activity_lat':31.23,'activity_time':'2026-12-24T15:00:00'}";

    /**
     * Builds an itinerary with one item of every kind. The caller supplies the flight list text,
     * so a test can vary it, and the dest_city_info id, which decides how the start and end dates
     * are derived.
     */
    static String itinerary(int destCityId, String flights) {
        return "{'flag':false,'is_china_city':true,'start_date':'2026/12/20','end_date':'2026/12/25','description':'上海之行',"
                + "'user':'a@b.c','dest_city':'上海','resource_uri':'/trip/api/trip_api/itinerary/42/','id':42,"
                + "'flighttrip':[" + flights + "],'traintrip':[" + TRAIN + "],'hotelstay':[" + HOTEL + "],'carrental':[" + CAR + "],"
                + "'customactivity':[" + CUSTOM + "],'invite_token':'tok','dest_city_info':{'id':" + destCityId + "},"
                + "'shorturl':'t42','travellers':[{'username':'a@b.c','nickname':'阿b'}]}";
    }

    /**
     * Parses with milliseconds in a fixed GMT+8 zone, so it can express the 23:59:59.999
     * end-of-day values the parser produces.
     */
    static Date gmt8(String text) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return format.parse(text);
    }

    @Test
    public void readsEveryKindOfItemAndWritesItBack() throws Exception {
        Itinerary itinerary = JsonTypedObject.fromJson(itinerary(7, FLIGHT), Itinerary.class);
        assertEquals(42, itinerary.id);
        // With city id 7, the slash dates become the first millisecond of the first day and the
        // last millisecond of the last day.
        assertEquals(gmt8("2026-12-20 00:00:00.000"), itinerary.start_date);
        assertEquals(gmt8("2026-12-25 23:59:59.999"), itinerary.end_date);

        Itinerary.FlightTrip flight = itinerary.flighttrip[0];
        assertEquals(gmt8("2026-12-20 08:00:00.000"), flight.departDate);
        // 07:30 at GMT-05:00, shifted by 13 hours into GMT+8, is 20:30 on the same day.
        assertEquals(gmt8("2026-12-20 20:30:00.000"), flight.arrivalDate);
        // The bare terminal '2' gains a T prefix. A missing arrival terminal reads as an empty
        // string, and a missing airport_lat reads as null.
        assertEquals("T2", flight.depart_terminal);
        assertEquals("", flight.arrival_terminal);
        assertEquals(1200.0, flight.total_price, 0);
        assertEquals("CNY", flight.currency.name_en);
        assertEquals(40.64, flight.arrival_airport.airport_lat, 0);
        assertNull(flight.depart_airport.airport_lat);

        Itinerary.TrainTrip train = itinerary.traintrip[0];
        assertEquals("上海虹桥", train.arrival_station.name);
        assertEquals("05A", train.passenger[0].seat_number);
        assertEquals(gmt8("2026-12-22 13:30:00.000"), train.arrival_time);

        Itinerary.HotelStay hotel = itinerary.hotelstay[0];
        // The date part and the time-of-day field combine into one instant.
        assertEquals(gmt8("2026-12-22 14:00:00.000"), hotel.checkinDate);
        assertEquals(gmt8("2026-12-25 12:00:00.000"), hotel.checkoutDate);
        assertEquals("", hotel.hotel_name.hotel_addr);
        assertEquals("虹桥站", itinerary.carrental[0].pickup.name);
        assertEquals(gmt8("2026-12-24 15:00:00.000"), itinerary.customactivity[0].activity_time);
        // One flight, train, hotel, car rental and custom activity make five items.
        assertEquals(5, count(itinerary.getAllSubItineraries()));

        // Round trip through toString: every value must survive re-parsing. 'T2' staying 'T2'
        // shows that the terminal prefix is not added a second time.
        Itinerary again = JsonTypedObject.fromJson(itinerary.toString(), Itinerary.class);
        assertEquals(itinerary.end_date, again.end_date);
        assertEquals(flight.arrivalDate, again.flighttrip[0].arrivalDate);
        assertEquals("T2", again.flighttrip[0].depart_terminal);
        assertEquals(train.depart_time, again.traintrip[0].depart_time);
        assertEquals(hotel.checkoutDate, again.hotelstay[0].checkoutDate);
        assertEquals(itinerary.carrental[0].dropoff_time, again.carrental[0].dropoff_time);
        assertEquals("阿b", again.travellers[0].nickname);
    }

    @Test
    public void unknownCityTakesItsDatesFromTheItems() throws Exception {
        // With id 1 instead of 7, the start moves to the flight's 08:00 departure, the earliest
        // item time. The end still matches the id 7 case.
        Itinerary itinerary = JsonTypedObject.fromJson(itinerary(1, FLIGHT), Itinerary.class);
        assertEquals(gmt8("2026-12-20 08:00:00.000"), itinerary.start_date);
        assertEquals(gmt8("2026-12-25 23:59:59.999"), itinerary.end_date);
    }

    @Test
    public void requiredFieldsMustBePresentAndNotNull() throws Exception {
        // Each of these makes the whole parse throw JSONException rather than leave a default: a
        // missing or JSON-null required string, an unparseable date, or a number where a string is
        // expected.
        JSONObject missing = new JSONObject(FLIGHT);
        missing.remove("flight_number");
        assertThrows(JSONException.class, () -> JsonTypedObject.fromJson(missing, Itinerary.FlightTrip.class));

        JSONObject nulled = new JSONObject(FLIGHT).put("flight_number", JSONObject.NULL);
        assertThrows(JSONException.class, () -> JsonTypedObject.fromJson(nulled, Itinerary.FlightTrip.class));

        JSONObject badDate = new JSONObject(FLIGHT).put("depart_time", "20 Dec");
        assertThrows(JSONException.class, () -> JsonTypedObject.fromJson(badDate, Itinerary.FlightTrip.class));

        JSONObject wrongType = new JSONObject(HOTEL).put("room_type", 2);
        assertThrows(JSONException.class, () -> JsonTypedObject.fromJson(wrongType, Itinerary.HotelStay.class));
        // The same type check applies through JsonObject.fromJsonString on a nested object.
        assertThrows(JSONException.class, () -> JsonObject.fromJsonString("{'sms':{'content':2}}", SubItinerarySms.class));

        // Another kind of number still fills a primitive field.
        JSONObject decimal = new JSONObject(HOTEL).put("notify_time", 90.0);
        assertEquals(90, JsonTypedObject.fromJson(decimal, Itinerary.HotelStay.class).notify_time);
    }

    @Test
    public void nullableFieldsKeepTheirDefaultsWhenMissingNullOrMistyped() throws Exception {
        // Optional fields fall back quietly. A null reservation stays '', a currency given as a
        // string instead of an object leaves null, and an absent arrival_time_offset becomes
        // GMT+8.
        JSONObject json = new JSONObject(FLIGHT).put("reservation", JSONObject.NULL).put("currency", "CNY");
        json.remove("arrival_time_offset");
        Itinerary.FlightTrip flight = JsonTypedObject.fromJson(json, Itinerary.FlightTrip.class);
        assertEquals("", flight.reservation);
        assertNull(flight.currency);
        assertEquals("GMT+8", flight.arrival_time_offset);
        // So the arrival is read as 07:30 in GMT+8 instead of being shifted from GMT-05:00.
        assertEquals(gmt8("2026-12-20 07:30:00.000"), flight.arrivalDate);
    }

    @Test
    public void itemsAreAddedReplacedAndRemovedByResourceUri() throws Exception {
        Itinerary itinerary = JsonTypedObject.fromJson(itinerary(7, FLIGHT), Itinerary.class);
        // It has the same resource_uri as the parsed train, so replaceItinerary swaps the stored
        // instance in place.
        Itinerary.TrainTrip edited = JsonTypedObject.fromJson(new JSONObject(TRAIN).put("train_number", "G103"), Itinerary.TrainTrip.class);
        itinerary.replaceItinerary(edited);
        assertSame(edited, itinerary.traintrip[0]);

        // A new resource_uri makes addItinerary append rather than replace.
        Itinerary.FlightTrip second = JsonTypedObject.fromJson(new JSONObject(FLIGHT).put("id", 12)
                .put("resource_uri", "/trip/api/trip_api/flighttrip/12/"), Itinerary.FlightTrip.class);
        itinerary.addItinerary(second);
        assertEquals(2, itinerary.flighttrip.length);

        // Removal matches only the given item: the remaining flight shifts to index 0, and items
        // of other kinds are untouched.
        itinerary.removeItinerary(itinerary.flighttrip[0]);
        assertEquals(1, itinerary.flighttrip.length);
        assertSame(second, itinerary.flighttrip[0]);
        itinerary.removeItinerary(itinerary.hotelstay[0]);
        assertEquals(0, itinerary.hotelstay.length);
        assertEquals(1, itinerary.carrental.length);
    }

    /**
     * Counts by iterating, so it works for any Iterable, including what getAllSubItineraries
     * returns.
     */
    static int count(Iterable<?> items) {
        int n = 0;
        for (Object ignored : items) {
            n++;
        }
        return n;
    }
}
