/*
 * Replacement backend: a stand-in for the app's server, which cannot be had.
 * Itineraries and their trips (flighttrip, traintrip, hotelstay, carrental, customactivity, traffic),
 * in the JSON the app's json/Itinerary classes parse. Every itinerary carries all child arrays,
 * travellers, invite_token, shorturl and dest_city_info; its dates are "yyyy/MM/dd" China time; flag
 * is true only on the viewer's own default itinerary, which also carries the trips the viewer was
 * invited to alone. Trip times are "yyyy-MM-dd'T'HH:mm:ss" wall clock (GMT+8, a flight's in its
 * airports' offsets), passed through as posted.
 *
 *   GET|POST /trip/api/trip_api/itinerary/            list | create (201 + itinerary)
 *   GET|PUT|DELETE /trip/api/trip_api/itinerary/<id>/ one | merge (200 + itinerary) | 204
 *   GET|POST /trip/api/trip_api/<kind>/               the user's trips of a kind | create (201 + trip;
 *                                                     an unusable itinerary URI means the default one)
 *   GET|PUT|DELETE /trip/api/trip_api/<kind>/<id>/    one | merge (200 + trip) | 204
 */
package cc.ixraria.server;

import cc.ixraria.server.Server.Failure;
import cc.ixraria.server.Server.Reply;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Trips {
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy/MM/dd");
    static final String ITINERARY = "/trip/api/trip_api/itinerary/";

    private Trips() {
    }

    static final String TRIP = "/trip/api/trip_api/";
    static final String KINDS = String.join("|", Store.TRIP_KINDS);
    static final Pattern TIME = Pattern.compile("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}");
    static final Pattern DAY = Pattern.compile("\\d{4}[-/]\\d{2}[-/]\\d{2}.*");
    /** "Name(PEK)" as the flight forms send an airport. */
    static final Pattern AIRPORT = Pattern.compile("(.*)\\(([A-Za-z0-9]{3,4})\\)\\s*");

    static void addRoutes(Server server, Store store) {
        server.route("GET", ITINERARY + "?", r -> itineraryList(r, store));
        server.route("POST", ITINERARY + "?", r -> createItinerary(r, store));
        server.route("GET", ITINERARY + "(\\d+)/?", r -> {
            Store.User user = r.user(store);
            return Reply.json(200, itineraryJson(store, visibleItinerary(r, store, user), user));
        });
        server.route("PUT", ITINERARY + "(\\d+)/?", r -> updateItinerary(r, store));
        server.route("DELETE", ITINERARY + "(\\d+)/?", r -> deleteItinerary(r, store));
        server.route("GET", TRIP + "(" + KINDS + ")/?", r -> tripList(r, store));
        server.route("POST", TRIP + "(" + KINDS + ")/?", r -> {
            Store.User user = r.user(store);
            Map<String, Object> body = r.jsonObject();
            Object uri = body.get("itinerary");
            Store.Trip trip = store.addTrip(user, r.arg(1), uri instanceof String u ? u : null, body);
            return Reply.json(201, trip.toJson());
        });
        server.route("GET", TRIP + "(" + KINDS + ")/(\\d+)/?",
                r -> Reply.json(200, visibleTrip(r, store, r.user(store)).toJson()));
        server.route("PUT", TRIP + "(" + KINDS + ")/(\\d+)/?", r -> {
            Store.User user = r.user(store);
            Store.Trip trip = visibleTrip(r, store, user);
            store.updateTrip(user, trip, r.jsonObject());
            return Reply.json(200, trip.toJson());
        });
        server.route("DELETE", TRIP + "(" + KINDS + ")/(\\d+)/?", r -> {
            Store.User user = r.user(store);
            Store.Trip trip = visibleTrip(r, store, user);
            if (trip.itinerary.visibleTo(user))
                store.deleteTrip(trip);
            else
                trip.travellers.remove(user); // one invited to the trip only leaves it
            return Reply.empty(204);
        });
    }

    /**
     * JSON dest_city ("/info/api/place_api/city/<id>/", unknown: city 1), start_date and end_date
     * ("yyyy/MM/dd", default today) and a non-blank description.
     */
    static Reply createItinerary(Request r, Store store) {
        Store.User user = r.user(store);
        Map<String, Object> body = r.jsonObject();
        if (!(body.get("description") instanceof String d) || d.isBlank())
            throw new Failure(400, "description is required");
        Store.Itinerary it = store.addItinerary(user, d.trim(), null);
        setItinerary(store, it, body);
        return Reply.json(201, itineraryJson(store, it, user));
    }

    /** Merges description, dest_city, start_date and end_date; an owner or a traveller may. */
    static Reply updateItinerary(Request r, Store store) {
        Store.User user = r.user(store);
        Store.Itinerary it = visibleItinerary(r, store, user);
        Map<String, Object> body = r.jsonObject();
        if (body.containsKey("description") && !(body.get("description") instanceof String d && !d.isBlank()))
            throw new Failure(400, "description must not be blank");
        setItinerary(store, it, body);
        if (body.get("description") instanceof String d)
            it.description = d.trim();
        return Reply.json(200, itineraryJson(store, it, user));
    }

    /** Sets the city and dates the body names (checked first, so a bad body changes nothing). */
    private static void setItinerary(Store store, Store.Itinerary it, Map<String, Object> body) {
        Store.City city = it.destCity;
        if (body.get("dest_city") instanceof String uri) {
            city = store.city(uri);
            if (city == null)
                city = store.city(1);
        }
        LocalDate start = date(body.get("start_date"), it.startDate);
        LocalDate end = date(body.get("end_date"), it.endDate);
        if (end.isBefore(start))
            throw new Failure(400, "end_date is before start_date");
        it.destCity = city;
        it.startDate = start;
        it.endDate = end;
    }

    private static LocalDate date(Object value, LocalDate otherwise) {
        if (!(value instanceof String s) || s.isBlank())
            return otherwise;
        try {
            return LocalDate.parse(s.trim().replace('-', '/'), DATE);
        } catch (DateTimeParseException e) {
            throw new Failure(400, "bad date " + s);
        }
    }

    /**
     * The owner deletes the itinerary with its trips; a traveller leaves it. The default itinerary
     * cannot go (new trips land there).
     */
    static Reply deleteItinerary(Request r, Store store) {
        Store.User user = r.user(store);
        Store.Itinerary it = visibleItinerary(r, store, user);
        if (it.owner != user)
            it.travellers.remove(user);
        else if (it.isDefault)
            throw new Failure(400, "the default itinerary cannot be deleted");
        else
            store.deleteItinerary(it);
        return Reply.empty(204);
    }

    static Reply tripList(Request r, Store store) {
        Store.User user = r.user(store);
        List<Object> objects = new ArrayList<>();
        for (Store.Trip t : store.tripsOf(user))
            if (t.kind.equals(r.arg(1)))
                objects.add(t.toJson());
        Map<String, Object> list = new LinkedHashMap<>();
        list.put("meta", Accounts.meta(objects.size()));
        list.put("objects", objects);
        return Reply.json(200, list);
    }

    /** The trip named by the path's kind and id, if the user may see it, else 404. */
    static Store.Trip visibleTrip(Request r, Store store, Store.User user) {
        Store.Trip t = store.trip(r.arg(1), r.intArg(2));
        if (t == null || !t.visibleTo(user))
            throw new Failure(404, "not found");
        return t;
    }

    /** Every itinerary the user owns or travels in, each with all its trips. */
    static Reply itineraryList(Request r, Store store) {
        Store.User user = r.user(store);
        List<Object> objects = new ArrayList<>();
        for (Store.Itinerary it : store.itinerariesOf(user))
            objects.add(itineraryJson(store, it, user));
        Map<String, Object> list = new LinkedHashMap<>();
        list.put("meta", Accounts.meta(objects.size()));
        list.put("objects", objects);
        return Reply.json(200, list);
    }

    /** The itinerary named by the path's first group, if the user may see it, else 404. */
    static Store.Itinerary visibleItinerary(Request r, Store store, Store.User user) {
        Store.Itinerary it = store.itinerary(r.intArg(1));
        if (it == null || !it.visibleTo(user))
            throw new Failure(404, "not found");
        return it;
    }

    /**
     * The itinerary as the viewer sees it; the viewer's own default itinerary also carries the
     * trips the viewer was invited to alone (their itinerary is not the viewer's).
     */
    static Map<String, Object> itineraryJson(Store store, Store.Itinerary it, Store.User viewer) {
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("id", it.id);
        j.put("resource_uri", it.resourceUri());
        j.put("flag", it.isDefault && it.owner == viewer);
        j.put("description", it.description);
        j.put("user", it.owner.displayName());
        j.put("dest_city", it.destCity.name());
        Map<String, Object> city = new LinkedHashMap<>();
        city.put("id", it.destCity.id());
        city.put("name", it.destCity.name());
        city.put("resource_uri", it.destCity.resourceUri());
        j.put("dest_city_info", city);
        j.put("is_china_city", it.destCity.china());
        j.put("start_date", it.startDate.format(DATE));
        j.put("end_date", it.endDate.format(DATE));
        j.put("invite_token", it.inviteToken);
        j.put("shorturl", it.shorturl);
        List<Object> travellers = new ArrayList<>();
        for (Store.User u : it.travellers)
            travellers.add(travellerJson(u));
        j.put("travellers", travellers);
        List<Store.Trip> invited = it.isDefault && it.owner == viewer ? store.invitedTrips(viewer) : List.of();
        for (Map.Entry<String, List<Store.Trip>> kind : it.trips.entrySet()) {
            List<Object> trips = new ArrayList<>();
            for (Store.Trip trip : kind.getValue())
                trips.add(trip.toJson());
            for (Store.Trip trip : invited)
                if (trip.kind.equals(kind.getKey()))
                    trips.add(trip.toJson());
            j.put(kind.getKey(), trips);
        }
        return j;
    }

    /** A trip in the JSON of the app's Itinerary.<Kind>: its fields plus the server's own. */
    static Map<String, Object> tripJson(Store.Trip t) {
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("id", t.id);
        j.put("resource_uri", t.resourceUri());
        j.put("itinerary", t.itinerary.resourceUri());
        for (Map.Entry<String, Object> f : t.fields.entrySet())
            if (!j.containsKey(f.getKey()))
                j.put(f.getKey(), f.getValue());
        j.put("invite_token", t.inviteToken);
        j.put("shorturl", t.shorturl);
        List<Object> travellers = new ArrayList<>();
        for (Store.User u : t.travellers)
            travellers.add(travellerJson(u));
        j.put("travellers", travellers);
        if (!(j.get("currency") instanceof Map))
            j.remove("currency"); // a URI no hook resolved: the app reads a full currency object
        return j;
    }

    /**
     * Checks the fields a trip of its kind needs and gives the rest their defaults; posted strings
     * that stand for nested objects become those objects (airport "Name(PEK)", station name, hotel
     * URI or free-text name, car "company--station"). Runs after the trip hooks. 400 when a needed
     * field is missing or a time is not "yyyy-MM-dd'T'HH:mm:ss".
     */
    static void normalize(Store store, Store.Trip t) {
        Map<String, Object> f = t.fields;
        f.putIfAbsent("description", "");
        if (f.get("description") == null)
            f.put("description", "");
        if (f.get("notify_time") instanceof Number minutes)
            f.put("notify_time", minutes.intValue());
        else
            throw new Failure(400, "notify_time must be a number of minutes");
        if (f.get("total_price") instanceof Number price)
            f.put("total_price", price.doubleValue());
        switch (t.kind) {
            case "flighttrip" -> {
                need(f, "flight_number", "depart_airport", "arrival_airport");
                times(f, "depart_time", "arrival_time");
                f.put("depart_airport", airport(f.get("depart_airport")));
                f.put("arrival_airport", airport(f.get("arrival_airport")));
            }
            case "traintrip" -> {
                need(f, "train_number", "depart_station");
                times(f, "depart_time");
                if ("".equals(f.get("arrival_time")) || f.get("arrival_time") == null)
                    f.remove("arrival_time");
                else
                    times(f, "arrival_time");
                f.put("depart_station", station(f.get("depart_station")));
                f.put("arrival_station", station(f.get("arrival_station")));
                if (!(f.get("passenger") instanceof List))
                    f.put("passenger", new ArrayList<>());
                defaults(f, "reservation");
            }
            case "hotelstay" -> {
                need(f, "hotel_name");
                for (String key : new String[]{"checkin_date", "checkout_date"})
                    if (!(f.get(key) instanceof String d) || !DAY.matcher(d).matches())
                        throw new Failure(400, key + " must be yyyy/MM/dd");
                f.putIfAbsent("earliest_checkin_time", "14:00:00");
                f.putIfAbsent("latest_checkout_time", "12:00:00");
                Object rooms = f.get("number_of_rooms");
                if (rooms instanceof String s && s.trim().matches("\\d{1,3}"))
                    f.put("number_of_rooms", Integer.parseInt(s.trim()));
                else if (rooms instanceof Number count)
                    f.put("number_of_rooms", count.intValue());
                else
                    f.put("number_of_rooms", 1);
                defaults(f, "room_type", "reservation");
                if (f.get("hotel_name") instanceof String name) {
                    Map<String, Object> hotel = store.hotel(name);
                    if (hotel == null) {
                        Map<String, Object> h = new LinkedHashMap<>();
                        h.put("hotel_name", name);
                        h.put("hotel_addr", f.get("hotel_addr") instanceof String a ? a : "");
                        h.put("hotel_phone", f.get("hotel_phone") instanceof String p ? p : "");
                        if (f.get("hotel_lat") instanceof Number lat && f.get("hotel_lng") instanceof Number lng) {
                            h.put("hotel_lat", lat.doubleValue());
                            h.put("hotel_lng", lng.doubleValue());
                        }
                        hotel = store.hotel(String.valueOf(store.addHotel(h)));
                    }
                    f.put("hotel_name", new LinkedHashMap<>(hotel));
                }
                for (String key : new String[]{"hotel_addr", "hotel_phone", "hotel_lat", "hotel_lng"})
                    f.remove(key);
            }
            case "carrental" -> {
                need(f, "pickup");
                times(f, "pickup_time", "dropoff_time");
                f.putIfAbsent("dropoff", f.get("pickup"));
                f.put("pickup", carLocation(f.get("pickup")));
                f.put("dropoff", carLocation(f.get("dropoff")));
                defaults(f, "cartype", "reservation");
            }
            case "customactivity" -> {
                need(f, "activity_name");
                times(f, "activity_time");
                defaults(f, "activity_place", "activity_address");
            }
            case "traffic" -> {
                need(f, "name", "depart_place");
                times(f, "depart_time");
                if (f.get("arrival_time") != null)
                    times(f, "arrival_time");
            }
            default -> throw new IllegalArgumentException(t.kind);
        }
    }

    private static void need(Map<String, Object> f, String... keys) {
        for (String key : keys)
            if (f.get(key) == null || f.get(key) instanceof String s && s.isBlank())
                throw new Failure(400, key + " is required");
    }

    private static void times(Map<String, Object> f, String... keys) {
        for (String key : keys)
            if (!(f.get(key) instanceof String s) || !TIME.matcher(s).matches())
                throw new Failure(400, key + " must be yyyy-MM-dd'T'HH:mm:ss");
    }

    private static void defaults(Map<String, Object> f, String... keys) {
        for (String key : keys)
            if (!(f.get(key) instanceof String))
                f.put(key, "");
    }

    /** A posted airport string as the app's Airport object; an object passes unchanged. */
    static Object airport(Object value) {
        if (!(value instanceof String s))
            return value;
        Matcher m = AIRPORT.matcher(s);
        String name = m.matches() ? m.group(1).trim() : s.trim();
        String code = m.matches() ? m.group(2).toUpperCase() : s.trim().matches("[A-Za-z]{3}") ? s.trim().toUpperCase() : "";
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("airport_name", name);
        a.put("airport_code", code);
        a.put("city_name", "");
        a.put("new_short_name", name);
        return a;
    }

    /** A station name (or nothing: name "") as the app's Station object. */
    static Object station(Object value) {
        if (value instanceof Map)
            return value;
        Map<String, Object> st = new LinkedHashMap<>();
        st.put("name", value instanceof String s ? s.trim() : "");
        st.put("address", "");
        return st;
    }

    /** "company--station" as the app's car rental Location object. */
    static Object carLocation(Object value) {
        if (!(value instanceof String s))
            return value;
        int sep = s.indexOf("--");
        Map<String, Object> l = new LinkedHashMap<>();
        l.put("company", sep < 0 ? "" : s.substring(0, sep).trim());
        l.put("name", sep < 0 ? s.trim() : s.substring(sep + 2).trim());
        l.put("address", "");
        return l;
    }

    static Map<String, Object> travellerJson(Store.User u) {
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("username", u.username);
        j.put("nickname", u.nickname);
        j.put("avatar", u.avatar);
        return j;
    }
}
