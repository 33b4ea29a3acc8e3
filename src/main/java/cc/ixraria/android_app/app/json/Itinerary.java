/*
 * Holds an itinerary read from JSON: trip-level fields plus five arrays of bookings (hotel stays,
 * custom activities, trains, flights, car rentals), each a subclass of the abstract SubItinerary.
 * Every subclass maps the same accessors (start and end time, icons, colour, name, summary, share
 * text, URL paths) onto its own fields, so callers can treat all bookings alike. The onLoaded
 * overrides work on fields that are already filled: flights and hotels turn string fields into
 * Date objects, and the itinerary may rebuild its date range from its bookings before pushing
 * end_date to the end of its day in GMT+8. The itinerary's onLoaded relies on the flight and hotel
 * entries having run their own onLoaded first, since their start and end dates are only set there.
 * replaceItinerary, addItinerary and removeItinerary edit the arrays by dispatching on the
 * booking's runtime class.
 */
package cc.ixraria.android_app.app.json;

import android.app.Activity;

import cc.ixraria.android_app.app.IxrariaApp;
import cc.ixraria.android_app.app.R;

import com.google.common.collect.Iterables;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class Itinerary extends JsonTypedObject {

    @JsonField
    public boolean flag;

    @JsonField
    public boolean is_china_city;

    /**
     * Calendar day in yyyy/MM/dd form in GMT+8; onLoaded may overwrite it from the bookings.
     */
    @JsonField(format = "yyyy/MM/dd", timeZone = "GMT+8")
    public Date start_date;

    /**
     * After onLoaded this holds 23:59:59.999 GMT+8 of its day, so a range check against it
     * includes the whole last day.
     */
    @JsonField(format = "yyyy/MM/dd", timeZone = "GMT+8")
    public Date end_date;

    @JsonField
    public String description;

    @JsonField
    public String user;

    @JsonField
    public String dest_city;

    @JsonField
    public String resource_uri;

    @JsonField
    public int id;

    /**
     * The five booking arrays must be non-null, though they may be empty: getAllSubItineraries
     * wraps each one with Arrays.asList, which throws NullPointerException on a null array, and
     * the edit methods read their length directly.
     */
    @JsonField
    public FlightTrip[] flighttrip;

    @JsonField
    public TrainTrip[] traintrip;

    @JsonField
    public HotelStay[] hotelstay;

    @JsonField
    public CarRental[] carrental;

    @JsonField
    public CustomActivity[] customactivity;

    @JsonField
    public String invite_token;

    /**
     * Its id decides whether onLoaded rebuilds the date range, so this must be non-null when
     * onLoaded runs.
     */
    @JsonField
    public DestCityInfo dest_city_info;

    @JsonField
    public String shorturl;

    @JsonField
    public Traveller[] travellers;

    @Override
    public void onLoaded() {
        // For destination id 1 the date range is derived from the sub-itineraries
        if (dest_city_info.id == 1) {
            // Both bounds are cleared so that the null checks in the loop take the first booking's
            // times as the starting bounds.
            start_date = end_date = null;
            for (SubItinerary su : getAllSubItineraries()) {
                // Example: a hotel from day 3 at 14:00 to day 5 at 12:00 and a flight from day 2
                // at 08:00 to day 2 at 10:00 give start day 2 08:00 and end day 5 12:00; the step
                // below then moves the end to day 5 23:59:59.999.
                if (start_date == null || su.getStartTime().before(start_date))
                    start_date = su.getStartTime();
                if (end_date == null || su.getEndTime().after(end_date))
                    end_date = su.getEndTime();
            }
            // With no bookings at all, both bounds become the current time, so the range shrinks
            // to today once end_date is moved to the end of the day.
            if (start_date == null)
                start_date = new Date();
            if (end_date == null)
                end_date = new Date();
        }

        // Move end_date to the last millisecond of its day
        Calendar end_date_cal = Calendar.getInstance();
        // The zone is set so that the hour, minute, second and millisecond fields set below are
        // GMT+8 wall-clock fields; a UTC calendar would land on a different instant for the same
        // day.
        end_date_cal.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        end_date_cal.setTime(end_date);
        end_date_cal.set(Calendar.HOUR_OF_DAY, 23);
        end_date_cal.set(Calendar.MINUTE, 59);
        end_date_cal.set(Calendar.SECOND, 59);
        end_date_cal.set(Calendar.MILLISECOND, 999);
        end_date = end_date_cal.getTime();
    }

    /**
     * Chains the arrays in a fixed order (hotels, custom activities, trains, flights, car rentals)
     * with no sorting by time. The lists wrap the arrays held at call time, so an iterable
     * obtained earlier sees element swaps made by replaceItinerary but not the new arrays made by
     * addItinerary or removeItinerary. Traffic entries never appear here.
     */
    public Iterable<SubItinerary> getAllSubItineraries() {
        return Iterables.concat(
                Arrays.asList(hotelstay),
                Arrays.asList(customactivity),
                Arrays.asList(traintrip),
                Arrays.asList(flighttrip),
                Arrays.asList(carrental));
    }

    /**
     * Abstract base for one booking: shared JSON fields plus abstract accessors. getStartTime and
     * getEndTime are what Itinerary.onLoaded reads to rebuild the trip's date range.
     */
    static public abstract class SubItinerary extends JsonTypedObject {
        @JsonField
        public String description;

        @JsonField
        public String itinerary;

        @JsonField
        public int id;
        @JsonField
        public String resource_uri;
        @JsonField
        public int notify_time;
        /**
         * Starts as the literal "{invite_token}"; each subclass's getInvitePath appends whatever
         * value this field holds.
         */
        @JsonField
        @JsonNullable
        public String invite_token = "{invite_token}";

        /**
         * Returns an R.color resource id, not a colour value; the icon getters likewise return
         * R.drawable ids.
         */
        public abstract int getThemeColor();

        public abstract Date getStartTime();

        public abstract Date getEndTime();

        public abstract int getEventIcon();

        public abstract int getHomeIcon();

        public abstract String getInvitePath();

        public abstract String getName();

        public abstract String getSummary();

        @JsonField
        public String shorturl;

        @JsonField
        public Traveller[] travellers;

        @JsonField
        @JsonNullable
        public Double total_price;

        @JsonField
        @JsonNullable
        public Currency currency;

        @JsonField
        @JsonNullable
        public String passenger;

        public abstract int getLocationIcon();

        public abstract String getTypeName();

        /**
         * Each subclass returns a one-letter prefix of its own followed by shorturl.
         */
        public abstract String getShortUrlPath();

        public abstract String getTitle(Activity activity);

        public abstract String getShareText(Activity activity);
    }

    /**
     * A flight whose two times arrive as strings, each with its own zone offset. onLoaded parses
     * them into departDate and arrivalDate, and toJsonObject formats them back, so those Date
     * fields are the values to edit.
     */
    static public class FlightTrip extends SubItinerary {
        @JsonField
        public String depart_time;

        @JsonField
        public Airport depart_airport;

        @JsonField
        public String arrival_time;

        @JsonField
        public Airport arrival_airport;

        @JsonField
        public String flight_number;

        /**
         * Zone IDs are passed to TimeZone.getTimeZone, which yields GMT for an ID it does not
         * recognise.
         */
        @JsonField
        @JsonNullable
        public String depart_time_offset = "GMT+8";

        @JsonField
        @JsonNullable
        public String arrival_time_offset = "GMT+8";

        @JsonField
        @JsonNullable
        public String reservation = "";

        /**
         * Terminals default to empty strings; onLoaded calls matches on them and getShareText
         * appends them to airport names.
         */
        @JsonField
        @JsonNullable
        public String depart_terminal = "";

        @JsonField
        @JsonNullable
        public String arrival_terminal = "";

        /**
         * Not a JSON field; set only by onLoaded from depart_time in the zone named by
         * depart_time_offset.
         */
        public Date departDate;

        public Date arrivalDate;

        /**
         * One formatter is shared by all flights. Every use below sets its zone right before
         * parsing or formatting, so a zone left over from a previous call never carries into the
         * next.
         */
        static final SimpleDateFormat dateFormat =
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        @Override
        public void onLoaded() throws JSONException {
            // Example: "…T08:00:00" with offset GMT+9 parses to 23:00 UTC on the day before, while
            // the same text with the default GMT+8 gives 00:00 UTC.
            dateFormat.setTimeZone(TimeZone.getTimeZone(depart_time_offset));
            try {
                departDate = dateFormat.parse(depart_time);
            } catch (ParseException e) {
                // A parse failure is rethrown as JSONException, the one checked exception onLoaded
                // declares.
                throw new JSONException("Error assigning arrival_time, caused by ParseException." +
                        " depart_time=" + depart_time);
            }
            dateFormat.setTimeZone(TimeZone.getTimeZone(arrival_time_offset));
            try {
                arrivalDate = dateFormat.parse(arrival_time);
            } catch (ParseException e) {
                throw new JSONException("Error assigning arrival_time, caused by ParseException." +
                        " arrival_time=" + arrival_time);
            }

            // A terminal made only of digits gets a "T" prefix, so "2" becomes "T2"; values such
            // as "T3", "2A" or an empty string do not match and stay unchanged.
            if (depart_terminal.matches("\\d+"))
                depart_terminal = "T" + depart_terminal;
            if (arrival_terminal.matches("\\d+"))
                arrival_terminal = "T" + arrival_terminal;
        }

        @Override
        protected JSONObject toJsonObject() throws JSONException {
            // The object is built from the annotated fields first; the two put calls then replace
            // depart_time and arrival_time with values formatted from departDate and arrivalDate,
            // each in its own zone, so edits to the Date fields reach the output.
            JSONObject result = super.toJsonObject();
            dateFormat.setTimeZone(TimeZone.getTimeZone(depart_time_offset));
            result.put("depart_time", dateFormat.format(departDate));
            dateFormat.setTimeZone(TimeZone.getTimeZone(arrival_time_offset));
            result.put("arrival_time", dateFormat.format(arrivalDate));
            return result;
        }

        @Override
        public int getThemeColor() {
            return R.color.event_flight_theme;
        }

        @Override
        public Date getStartTime() {
            return departDate;
        }

        @Override
        public Date getEndTime() {
            return arrivalDate;
        }

        @Override
        public int getEventIcon() {
            return R.drawable.ic_event_flight;
        }

        @Override
        public int getHomeIcon() {
            return R.drawable.home_airplane;
        }

        @Override
        public String getName() {
            return flight_number;
        }

        @Override
        public String getInvitePath() {
            return "/trip/accept_invite_trip/flighttrip/" + invite_token;
        }

        @Override
        public String getSummary() {
            // Uses the short names of the two airports, which default to empty strings.
            return depart_airport.new_short_name + " - " + arrival_airport.new_short_name;
        }

        @Override
        public int getLocationIcon() {
            return R.drawable.location_plane;
        }

        @Override
        public String getTypeName() {
            return "flightTrip";
        }

        @Override
        public String getTitle(Activity activity) {
            return activity.getString(R.string.calendar_flight_title, flight_number);
        }

        @Override
        public String getShareText(Activity activity) {
            // Two formatters are built because each end of the flight is shown in its own zone;
            // the pattern comes from a string resource.
            SimpleDateFormat departTime = new SimpleDateFormat(
                    activity.getString(R.string.event_datetime_format));
            SimpleDateFormat arrivalTime = new SimpleDateFormat(
                    activity.getString(R.string.event_datetime_format));
            departTime.setTimeZone(TimeZone.getTimeZone(depart_time_offset));
            arrivalTime.setTimeZone(TimeZone.getTimeZone(arrival_time_offset));
            // Each terminal is appended straight onto the airport short name with no separator,
            // for example short name + "T2".
            return activity.getString(R.string.itinerary_share_flight,
                    flight_number,
                    departTime.format(departDate),
                    depart_airport.new_short_name + depart_terminal,
                    arrivalTime.format(arrivalDate),
                    arrival_airport.new_short_name + arrival_terminal);
        }

        @Override
        public String getShortUrlPath() {
            return "/f/" + shorturl;
        }

        static public class Airport extends JsonTypedObject {
            @JsonField
            public String airport_name;

            @JsonField
            public String airport_code;

            @JsonField
            public String city_name;

            @JsonField
            @JsonNullable
            public String new_short_name = "";

            @JsonField
            @JsonNullable
            public String airport_addr;

            @JsonField
            @JsonNullable
            public Double airport_lat;

            @JsonField
            @JsonNullable
            public Double airport_lng;
        }
    }

    /**
     * A train trip whose times are parsed from JSON in GMT+8. The arrival time and station are
     * optional, and the two getters below and getShareText have to cope with their absence.
     */
    static public class TrainTrip extends SubItinerary {
        @JsonField(format = "yyyy-MM-dd'T'HH:mm:ss", timeZone = "GMT+8")
        public Date depart_time;

        @JsonField
        public Station depart_station;

        @JsonField(format = "yyyy-MM-dd'T'HH:mm:ss", timeZone = "GMT+8")
        @JsonNullable
        public Date arrival_time;

        @JsonField
        @JsonNullable
        public Station arrival_station;

        @JsonField
        public String train_number;

        /**
         * Defaults to an empty array, so code reading its length works when JSON gives no
         * passengers.
         */
        @JsonField
        @JsonNullable
        public Passenger[] passenger = new Passenger[0];

        @JsonField
        @JsonNullable
        public String reservation = "";

        @Override
        public int getThemeColor() {
            return R.color.event_train_theme;
        }

        @Override
        public Date getStartTime() {
            return depart_time;
        }

        @Override
        public Date getEndTime() {
            // Falls back to the departure time, so a train with no arrival shows up in the trip's
            // date range as a single point in time.
            return arrival_time != null ? arrival_time : depart_time;
        }

        @Override
        public int getEventIcon() {
            return R.drawable.ic_event_train;
        }

        @Override
        public int getHomeIcon() {
            return R.drawable.home_train;
        }

        @Override
        public String getInvitePath() {
            return "/trip/accept_invite_trip/traintrip/" + invite_token;
        }

        @Override
        public String getName() {
            return train_number;
        }

        @Override
        public String getSummary() {
            // Gives "Depart - Arrive", or only the departure station's name when there is no
            // arrival station.
            return depart_station.name + (arrival_station != null ?
                    " - " + arrival_station.name : "");
        }

        @Override
        public int getLocationIcon() {
            return R.drawable.location_train;
        }

        @Override
        public String getTypeName() {
            return "trainTrip";
        }

        @Override
        public String getShortUrlPath() {
            return "/r/" + shorturl;
        }

        @Override
        public String getTitle(Activity activity) {
            return activity.getString(R.string.calendar_train_title, train_number);
        }

        @Override
        public String getShareText(Activity activity) {
            SimpleDateFormat departTime = new SimpleDateFormat(
                    activity.getString(R.string.event_datetime_format));
            // This one GMT+8 formatter is also used for the arrival time in the full variant
            // below.
            departTime.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            // The arrival part needs both an arrival station and an arrival time.
            if (arrival_station == null || arrival_time == null) {
                return activity.getString(R.string.itinerary_share_train_without_arrival,
                        train_number,
                        departTime.format(depart_time),
                        depart_station.name);
            } else {
                return activity.getString(R.string.itinerary_share_train,
                        train_number,
                        departTime.format(depart_time),
                        depart_station.name,
                        departTime.format(arrival_time),
                        arrival_station.name);
            }
        }

        static public class Station extends JsonTypedObject {
            @JsonField
            public String name = "";

            @JsonField
            @JsonNullable
            public String address;

            @JsonField
            @JsonNullable
            public Double lat;

            @JsonField
            @JsonNullable
            public Double lng;
        }

        static public class Passenger extends JsonTypedObject {
            @JsonField
            @JsonNullable
            public String name = "";

            @JsonField
            @JsonNullable
            public String car_number = "";

            @JsonField
            @JsonNullable
            public String seat_number = "";

            @JsonField
            @JsonNullable
            public String seat_type = "";
        }
    }

    /**
     * A hotel stay whose check-in and check-out arrive as a date string plus a separate time
     * string. onLoaded joins each pair into checkinDate and checkoutDate in GMT+8, and those two
     * fields serve as the start and end times.
     */
    static public class HotelStay extends SubItinerary {
        @JsonField
        public String checkin_date;

        /**
         * Not a JSON field; set only by onLoaded.
         */
        public Date checkinDate;

        @JsonField
        public String earliest_checkin_time;

        @JsonField
        public String checkout_date;

        public Date checkoutDate;

        @JsonField
        public String latest_checkout_time;

        @JsonField
        public Hotel hotel_name;

        @JsonField
        @JsonNullable
        public Integer number_of_rooms;

        @JsonField
        public String room_type;

        @JsonField
        public String reservation;

        @Override
        public int getThemeColor() {
            return R.color.event_hotelstay_theme;
        }

        @Override
        public Date getStartTime() {
            return checkinDate;
        }

        @Override
        public Date getEndTime() {
            return checkoutDate;
        }

        @Override
        public int getEventIcon() {
            return R.drawable.ic_event_hotel;
        }

        @Override
        public int getHomeIcon() {
            return R.drawable.home_hotel;
        }

        @Override
        public String getInvitePath() {
            return "/trip/accept_invite_trip/hotelstay/" + invite_token;
        }

        @Override
        public String getName() {
            return hotel_name.hotel_name;
        }

        @Override
        public String getSummary() {
            // Counts nights between the two calendar dates. The first 10 characters of each date
            // are used, with '-' turned into '/', so both separators parse. Check-in is taken at
            // 00:00 and check-out at 01:00; the extra hour keeps the whole-day truncation of
            // TimeUnit.convert from losing a day. Example: check-in on day 3 and check-out on day
            // 5 differ by 2 days 1 hour, so count is 2, and 3 and 2 are passed to the
            // hotel_nights_count string. A parse failure returns an empty string.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd'T'HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            String nightsCount = "";
            try {
                Date d1 = sdf.parse(checkin_date.substring(0, 10).replace('-', '/') + "T00:00:00");
                Date d2 = sdf.parse(checkout_date.substring(0, 10).replace('-', '/') + "T01:00:00");
                long count = TimeUnit.DAYS.convert(d2.getTime() - d1.getTime(), TimeUnit.MILLISECONDS);
                // The string is read through IxrariaApp.instance because this method receives no
                // Activity.
                nightsCount = IxrariaApp.instance.getString(
                        R.string.hotel_nights_count, count + 1, count);
            } catch (ParseException e) {
            }
            return nightsCount;
        }

        @Override
        public int getLocationIcon() {
            return R.drawable.location_hotel;
        }

        @Override
        public String getTypeName() {
            return "hotelStay";
        }

        @Override
        public String getShortUrlPath() {
            return "/h/" + shorturl;
        }

        @Override
        public String getTitle(Activity activity) {
            return hotel_name.hotel_name;
        }

        @Override
        public String getShareText(Activity activity) {
            SimpleDateFormat dateFormat = new SimpleDateFormat(
                    activity.getString(R.string.short_date_format));
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            // Address and phone are appended straight onto the hotel name with no separator.
            return activity.getString(R.string.itinerary_share_hotel,
                    dateFormat.format(checkinDate),
                    dateFormat.format(checkoutDate),
                    hotel_name.hotel_name + hotel_name.hotel_addr + hotel_name.hotel_phone);
        }

        @Override
        protected void onLoaded() throws JSONException {
            // Example: checkin_date "YYYY-MM-DD…" with earliest_checkin_time "14:00:00" becomes
            // "YYYY/MM/DDT14:00:00" and is parsed in GMT+8. The time string must be in HH:mm:ss
            // form, or the parse fails and JSONException is thrown.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd'T'HH:mm:ss");
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));

            // The stored strings are rewritten as well, so after loading both date fields use '/'
            // as their separator.
            checkin_date = checkin_date.replace('-', '/');
            checkout_date = checkout_date.replace('-', '/');

            // substring(0, 10) needs at least 10 characters, or it throws
            // StringIndexOutOfBoundsException rather than JSONException.
            String checkinDateTimeStr = checkin_date.substring(0, 10) + "T" + earliest_checkin_time;
            try {
                checkinDate = dateFormat.parse(checkinDateTimeStr);
            } catch (ParseException e) {
                throw new JSONException("Error assigning arrival_time, caused by ParseException." +
                        " depart_time=" + checkinDateTimeStr);
            }

            String checkoutDateTimeStr = checkout_date.substring(0, 10) + "T" + latest_checkout_time;
            try {
                checkoutDate = dateFormat.parse(checkoutDateTimeStr);
            } catch (ParseException e) {
                throw new JSONException("Error assigning arrival_time, caused by ParseException." +
                        " depart_time=" + checkoutDateTimeStr);
            }
        }

        /**
         * Hotel details nested in a stay. hotel_addr and hotel_phone default to empty strings
         * because getShareText concatenates them directly.
         */
        static public class Hotel extends JsonTypedObject {
            @JsonField
            @JsonNullable
            public int id;

            @JsonField
            public String hotel_name;

            @JsonField
            @JsonNullable
            public String hotel_addr = "";

            @JsonField
            @JsonNullable
            public String hotel_phone = "";

            @JsonField
            @JsonNullable
            public Double hotel_lat;

            @JsonField
            @JsonNullable
            public Double hotel_lng;
        }
    }

    /**
     * A car rental with pickup and dropoff times parsed in GMT+8. The rental company is read from
     * the pickup location and is used as the booking's name.
     */
    static public class CarRental extends SubItinerary {
        @JsonField
        public String cartype;

        @JsonField
        public String reservation;

        @JsonField(format = "yyyy-MM-dd'T'HH:mm:ss", timeZone = "GMT+8")
        public Date pickup_time;

        @JsonField
        public Location pickup;

        @JsonField(format = "yyyy-MM-dd'T'HH:mm:ss", timeZone = "GMT+8")
        public Date dropoff_time;

        @JsonField
        public Location dropoff;

        @Override
        public int getThemeColor() {
            return R.color.event_carrental_theme;
        }

        @Override
        public Date getStartTime() {
            return pickup_time;
        }

        @Override
        public Date getEndTime() {
            return dropoff_time;
        }

        @Override
        public int getEventIcon() {
            return R.drawable.ic_event_rentcar;
        }

        @Override
        public int getHomeIcon() {
            return R.drawable.home_car;
        }

        @Override
        public String getInvitePath() {
            return "/trip/accept_invite_trip/carrental/" + invite_token;
        }

        @Override
        public String getName() {
            return pickup.company;
        }

        @Override
        public String getSummary() {
            return cartype;
        }

        @Override
        public int getLocationIcon() {
            return R.drawable.location_car;
        }

        @Override
        public String getTypeName() {
            return "carRental";
        }

        @Override
        public String getShortUrlPath() {
            return "/c/" + shorturl;
        }

        @Override
        public String getTitle(Activity activity) {
            return cartype;
        }

        @Override
        public String getShareText(Activity activity) {
            SimpleDateFormat pickupTime = new SimpleDateFormat(
                    activity.getString(R.string.event_datetime_format));
            // The same GMT+8 formatter formats both the pickup and the dropoff time.
            pickupTime.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            return activity.getString(R.string.itinerary_share_carrental,
                    pickup.company,
                    cartype,
                    pickupTime.format(pickup_time),
                    pickup.name,
                    pickupTime.format(dropoff_time),
                    dropoff.name);
        }

        static public class Location extends JsonTypedObject {
            @JsonField
            public String company;

            @JsonField
            public String name;

            @JsonField
            public String address;

            @JsonField
            @JsonNullable
            public Double latitude;

            @JsonField
            @JsonNullable
            public Double longitude;
        }
    }

    /**
     * A single-moment activity: activity_time serves as both the start and the end, so it counts
     * as a point in the trip's date range.
     */
    static public class CustomActivity extends SubItinerary {

        @JsonField
        public String activity_address;

        @JsonField
        public String activity_place;

        @JsonField
        @JsonNullable
        public Double activity_lat;

        @JsonField
        @JsonNullable
        public Double activity_lng;

        @JsonField
        public String activity_name;

        @JsonField(format = "yyyy-MM-dd'T'HH:mm:ss", timeZone = "GMT+8")
        public Date activity_time;

        @Override
        public int getThemeColor() {
            return R.color.event_customactivity_theme;
        }

        @Override
        public Date getStartTime() {
            return activity_time;
        }

        @Override
        public Date getEndTime() {
            return activity_time;
        }

        @Override
        public int getEventIcon() {
            return R.drawable.ic_event_activity;
        }

        @Override
        public int getHomeIcon() {
            return R.drawable.home_exercise;
        }

        @Override
        public String getName() {
            return activity_name;
        }

        @Override
        public String getSummary() {
            return activity_name;
        }

        @Override
        public int getLocationIcon() {
            return R.drawable.location_custom;
        }

        @Override
        public String getTypeName() {
            return "customActivity";
        }

        @Override
        public String getShortUrlPath() {
            return "/a/" + shorturl;
        }

        @Override
        public String getInvitePath() {
            return "/trip/accept_invite_trip/customactivity/" + invite_token;
        }

        @Override
        public String getTitle(Activity activity) {
            return activity_name;
        }

        @Override
        public String getShareText(Activity activity) {
            SimpleDateFormat dateFormat = new SimpleDateFormat(
                    activity.getString(R.string.event_datetime_format));
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            // The share text carries only the time and the place; the activity name and address
            // are left out.
            return activity.getString(R.string.itinerary_share_activity,
                    dateFormat.format(activity_time), activity_place);
        }
    }

    /**
     * A transit leg from one place to another. EditTransitActivity creates and edits it; no
     * array of the itinerary holds it.
     */
    static public class Traffic extends SubItinerary {
        /**
         * Shown as both the name and the title.
         */
        @JsonField
        public String name;

        @JsonField(format = "yyyy-MM-dd'T'HH:mm:ss", timeZone = "GMT+8")
        public Date depart_time;

        @JsonField
        public String depart_place;

        @JsonField
        @JsonNullable
        public String depart_address;

        @JsonField
        @JsonNullable
        public Double depart_lat;

        @JsonField
        @JsonNullable
        public Double depart_lng;

        @JsonField(format = "yyyy-MM-dd'T'HH:mm:ss", timeZone = "GMT+8")
        @JsonNullable
        public Date arrival_time;

        @JsonField
        @JsonNullable
        public String arrival_place;

        @JsonField
        @JsonNullable
        public String arrival_address;

        @JsonField
        @JsonNullable
        public Double arrival_lat;

        @JsonField
        @JsonNullable
        public Double arrival_lng;

        @Override
        public int getThemeColor() {
            // Uses the same colour resource as CustomActivity.
            return R.color.event_customactivity_theme;
        }

        @Override
        public Date getStartTime() {
            return depart_time;
        }

        @Override
        public Date getEndTime() {
            // As with trains, a missing arrival falls back to the departure time.
            return arrival_time != null ? arrival_time : depart_time;
        }

        @Override
        public int getEventIcon() {
            return R.drawable.ic_directions_bus_grey600;
        }

        @Override
        public int getHomeIcon() {
            return R.drawable.map_bus;
        }

        @Override
        public String getInvitePath() {
            return "/trip/accept_invite_trip/traffic/" + invite_token;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getSummary() {
            // An empty arrival_place is treated like null, so the summary is only the departure
            // place.
            return depart_place + (arrival_place != null && arrival_place.length() > 0 ?
                    " - " + arrival_place : "");
        }

        @Override
        public int getLocationIcon() {
            return R.drawable.location_custom;
        }

        @Override
        public String getTypeName() {
            return "traffic";
        }

        @Override
        public String getShortUrlPath() {
            return "/a/" + shorturl;
        }

        @Override
        public String getTitle(Activity activity) {
            return name;
        }

        @Override
        public String getShareText(Activity activity) {
            SimpleDateFormat dateFormat = new SimpleDateFormat(
                    activity.getString(R.string.event_datetime_format));
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            // Reuses the activity share template, filled with the departure time and the departure
            // place.
            return activity.getString(R.string.itinerary_share_activity,
                    dateFormat.format(depart_time), depart_place);
        }
    }

    /**
     * A traveller as listed on an itinerary or a booking; only username lacks the nullable marker.
     */
    static public class Traveller extends JsonTypedObject {
        @JsonField
        @JsonNullable
        public String nickname;

        @JsonField
        public String username;

        @JsonField
        @JsonNullable
        public String avatar;
    }

    static public class PendingTraveller extends JsonTypedObject {
    }

    /**
     * Only the id is read, by Itinerary.onLoaded.
     */
    static public class DestCityInfo extends JsonTypedObject {
        @JsonField
        public int id;
    }

    /**
     * Finds the entries of the matching array whose resource_uri equals the given booking's and
     * swaps the given object in at those positions, so the array length never changes. Every match
     * is replaced, not just the first. With no match, or a Traffic argument, nothing changes. Each
     * entry's resource_uri must be non-null, since equals is called on it.
     */
    public void replaceItinerary(SubItinerary itinerary) {
        if (itinerary instanceof CarRental) {
            for (int i = 0; i < carrental.length; ++i)
                if (carrental[i].resource_uri.equals(itinerary.resource_uri)) {
                    // The files kept for the old entry are removed, keyed by this itinerary's id,
                    // before the entry is overwritten, while the old object is still reachable.
                    IxrariaApp.instance.removeSubItineraryFiles(id, carrental[i]);
                    carrental[i] = (CarRental)itinerary;
                }
        } else if (itinerary instanceof CustomActivity) {
            for (int i = 0; i < customactivity.length; ++i)
                if (customactivity[i].resource_uri.equals(itinerary.resource_uri)) {
                    IxrariaApp.instance.removeSubItineraryFiles(id, customactivity[i]);
                    customactivity[i] = (CustomActivity)itinerary;
                }
        } else if (itinerary instanceof FlightTrip) {
            for (int i = 0; i < flighttrip.length; ++i)
                if (flighttrip[i].resource_uri.equals(itinerary.resource_uri)) {
                    IxrariaApp.instance.removeSubItineraryFiles(id, flighttrip[i]);
                    flighttrip[i] = (FlightTrip)itinerary;
                }
        } else if (itinerary instanceof TrainTrip) {
            for (int i = 0; i < traintrip.length; ++i)
                if (traintrip[i].resource_uri.equals(itinerary.resource_uri)) {
                    IxrariaApp.instance.removeSubItineraryFiles(id, traintrip[i]);
                    traintrip[i] = (TrainTrip)itinerary;
                }
        } else if (itinerary instanceof HotelStay) {
            for (int i = 0; i < hotelstay.length; ++i)
                if (hotelstay[i].resource_uri.equals(itinerary.resource_uri)) {
                    IxrariaApp.instance.removeSubItineraryFiles(id, hotelstay[i]);
                    hotelstay[i] = (HotelStay)itinerary;
                }
        }
    }

    /**
     * Appends the booking to the end of the array for its class. Arrays.copyOf builds a new array
     * one element longer, so iterables from getAllSubItineraries taken before the call do not see
     * the addition. No duplicate check is made, so adding the same booking twice stores it twice.
     * A Traffic argument changes nothing.
     */
    public void addItinerary(SubItinerary itinerary) {
        if (itinerary instanceof CarRental) {
            CarRental i = (CarRental)itinerary;
            carrental = Arrays.copyOf(carrental, carrental.length + 1);
            carrental[carrental.length - 1] = i;
        } else if (itinerary instanceof CustomActivity) {
            CustomActivity i = (CustomActivity)itinerary;
            customactivity = Arrays.copyOf(customactivity, customactivity.length + 1);
            customactivity[customactivity.length - 1] = i;
        } else if (itinerary instanceof FlightTrip) {
            FlightTrip i = (FlightTrip)itinerary;
            flighttrip = Arrays.copyOf(flighttrip, flighttrip.length + 1);
            flighttrip[flighttrip.length - 1] = i;
        } else if (itinerary instanceof TrainTrip) {
            TrainTrip i = (TrainTrip)itinerary;
            traintrip = Arrays.copyOf(traintrip, traintrip.length + 1);
            traintrip[traintrip.length - 1] = i;
        } else if (itinerary instanceof HotelStay) {
            HotelStay i = (HotelStay)itinerary;
            hotelstay = Arrays.copyOf(hotelstay, hotelstay.length + 1);
            hotelstay[hotelstay.length - 1] = i;
        }
    }

    /**
     * Replaces the array for the booking's class with a new array holding only the entries that
     * the matching filter, built from this itinerary and the given booking, accepts. Since the
     * arrays are replaced, iterables obtained earlier still see the old entries. A Traffic
     * argument changes nothing.
     */
    public void removeItinerary(SubItinerary itinerary) {
        if (itinerary instanceof CarRental)
            carrental = Iterables.toArray(
                    Iterables.filter(Arrays.asList(carrental), new CarRentalIdFilter(this, itinerary)),
                    CarRental.class);
        else if (itinerary instanceof CustomActivity)
            customactivity = Iterables.toArray(
                    Iterables.filter(Arrays.asList(customactivity), new CustomActivityIdFilter(this, itinerary)),
                    CustomActivity.class);
        else if (itinerary instanceof FlightTrip)
            flighttrip = Iterables.toArray(
                    Iterables.filter(Arrays.asList(flighttrip), new FlightTripIdFilter(this, itinerary)),
                    FlightTrip.class);
        else if (itinerary instanceof TrainTrip)
            traintrip = Iterables.toArray(
                    Iterables.filter(Arrays.asList(traintrip), new TrainTripIdFilter(this, itinerary)),
                    TrainTrip.class);
        else if (itinerary instanceof HotelStay)
            hotelstay = Iterables.toArray(
                    Iterables.filter(Arrays.asList(hotelstay), new HotelStayIdFilter(this, itinerary)),
                    HotelStay.class);
    }
}
