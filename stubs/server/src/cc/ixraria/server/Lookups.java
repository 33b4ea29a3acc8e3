/*
 * Replacement backend: a stand-in for the app's server, which cannot be had.
 * Lookups: the autocomplete and lookup answers the item forms and their pickers ask for, computed
 * from the reference tables under stubs/server/data (airports, flights, stations, trains, hotels,
 * car stations, places; the system property ixraria.refdata names another folder), and a trip hook
 * that turns what the forms post ("name(PEK)", a station name, "company--station", a hotel's new
 * address or phone) into the objects of those tables. No credentials are needed.
 *
 *   GET /trip/autocomplete_airport/?query                  [{value: "name(CODE)"}]
 *   GET /trip/autocomplete_station/?query                  [{label}]
 *   GET /trip/autocomplete_trainline/?query                [{value: "G1 北京南-上海虹桥", label: "G1"}]
 *   GET /trip/autocomplete_hotel/?query                    [{id, name, addr, phone, lat, lng}]
 *   GET /trip/autocomplete_carstation/?query&company       [{value: station, label: company}]
 *   GET /trip/autocomplete_customactivity/?query&source=google|baidu[&city]  [{name, address, lat, lng}]
 *   GET /info/autocomplete/flight/?query&date              the legs flown that day: [{number,
 *       depart_time, arrival_time ("yyyy-MM-dd HH:mm", each airport's wall clock), depart_airport,
 *       arrival_airport ({code, short_name})}]
 *   GET /info/autocomplete/trainline/?query&date           {station_list: [{day, station_name,
 *       arrival_time, depart_time ("HH:mm", null at the ends)}]}
 * A date is yyyy-MM-dd (today in China when absent, 400 when unreadable). Matches ignore case;
 * exact matches come first, then names starting with the query, then the rest; at most 10.
 */
package cc.ixraria.server;

import cc.ixraria.server.Server.Failure;
import cc.ixraria.server.Server.Reply;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

final class Lookups {
    static final int LIMIT = 10;
    static final Path DATA = Paths.get(System.getProperty("ixraria.refdata", "stubs/server/data"));

    record Airport(String code, String name, String shortName, String city, String offset,
                   double lat, double lng, String address) {
    }

    record Leg(String number, String from, String to, String depart, String arrive, int days, String weekdays) {
    }

    record Place(String name, String address, String city, double lat, double lng) {
    }

    record Stop(String train, String station, int day, String arrive, String depart) {
    }

    record CarStation(String company, String name, String address, double lat, double lng) {
    }

    final Map<String, Airport> airports = new LinkedHashMap<>();
    final List<Leg> legs = new ArrayList<>();
    final Map<String, Place> stations = new LinkedHashMap<>();
    final List<Stop> stops = new ArrayList<>();
    final List<CarStation> carStations = new ArrayList<>();
    final List<Place> places = new ArrayList<>();

    private Lookups() {
        for (String[] r : table("airports"))
            airports.put(r[0], new Airport(r[0], r[1], r[2], r[3], r[4], num(r[5]), num(r[6]), r[7]));
        for (String[] r : table("flights"))
            legs.add(new Leg(r[0], r[1], r[2], r[3], r[4], Integer.parseInt(r[5]), r[6]));
        for (String[] r : table("stations"))
            stations.put(r[0], new Place(r[0], r[2], r[1], num(r[3]), num(r[4])));
        for (String[] r : table("trains"))
            stops.add(new Stop(r[0], r[1], Integer.parseInt(r[2]), r[3], r[4]));
        for (String[] r : table("carstations"))
            carStations.add(new CarStation(r[0], r[1], r[2], num(r[3]), num(r[4])));
        for (String[] r : table("places"))
            places.add(new Place(r[0], r[1], r[2], num(r[3]), num(r[4])));
    }

    static void addRoutes(Server server, Store store) {
        Lookups data = new Lookups();
        // The hotels go into the store's hotel table, whose ids the hotel stays refer to.
        for (String[] r : table("hotels")) {
            Map<String, Object> h = new LinkedHashMap<>();
            h.put("hotel_name", r[0]);
            h.put("hotel_addr", r[1]);
            h.put("hotel_phone", r[2]);
            h.put("hotel_lat", num(r[3]));
            h.put("hotel_lng", num(r[4]));
            h.put("city", r[5]);
            store.addHotel(h);
        }
        store.tripHooks.add(data::resolve);
        server.route("GET", "/trip/autocomplete_airport/?", r -> Reply.json(200, data.airports(r.param("query"))));
        server.route("GET", "/trip/autocomplete_station/?", r -> Reply.json(200, data.stations(r.param("query"))));
        server.route("GET", "/trip/autocomplete_trainline/?", r -> Reply.json(200, data.trainlines(r.param("query"))));
        server.route("GET", "/trip/autocomplete_hotel/?", r -> Reply.json(200, hotels(store, r.param("query"))));
        server.route("GET", "/trip/autocomplete_carstation/?",
                r -> Reply.json(200, data.carStations(r.param("query"), r.param("company"))));
        server.route("GET", "/trip/autocomplete_customactivity/?",
                r -> Reply.json(200, data.places(r.param("query"), r.param("source"), r.param("city"))));
        server.route("GET", "/info/autocomplete/flight/?",
                r -> Reply.json(200, data.flights(r.param("query"), date(r.param("date")))));
        server.route("GET", "/info/autocomplete/trainline/?",
                r -> Reply.json(200, data.trainline(r.param("query"), date(r.param("date")))));
    }

    // ---- autocomplete ----

    List<Object> airports(String query) {
        List<Object> out = new ArrayList<>();
        for (Airport a : best(airports.values(), query, a -> new String[]{a.code, a.name, a.shortName, a.city, a.name + "(" + a.code + ")"}))
            out.add(Map.of("value", a.name + "(" + a.code + ")"));
        return out;
    }

    List<Object> stations(String query) {
        List<Object> out = new ArrayList<>();
        for (Place s : best(stations.values(), query, s -> new String[]{s.name, s.city}))
            out.add(Map.of("label", s.name));
        return out;
    }

    List<Object> trainlines(String query) {
        Map<String, List<Stop>> lines = new LinkedHashMap<>();
        for (Stop s : stops)
            lines.computeIfAbsent(s.train, k -> new ArrayList<>()).add(s);
        List<Object> out = new ArrayList<>();
        for (String train : best(lines.keySet(), query, t -> new String[]{t})) {
            List<Stop> line = lines.get(train);
            out.add(Map.of("label", train, "value",
                    train + " " + line.get(0).station + "-" + line.get(line.size() - 1).station));
        }
        return out;
    }

    static List<Object> hotels(Store store, String query) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> h : best(store.hotels(), query,
                h -> new String[]{String.valueOf(h.get("hotel_name")), String.valueOf(h.get("hotel_addr"))})) {
            Map<String, Object> j = new LinkedHashMap<>();
            j.put("id", h.get("id"));
            j.put("name", h.get("hotel_name"));
            j.put("addr", h.get("hotel_addr"));
            j.put("phone", h.get("hotel_phone"));
            if (h.get("hotel_lat") != null && h.get("hotel_lng") != null) {
                j.put("lat", h.get("hotel_lat"));
                j.put("lng", h.get("hotel_lng"));
            }
            out.add(j);
        }
        return out;
    }

    /** The stations of the company (of every company when none is named). */
    List<Object> carStations(String query, String company) {
        List<CarStation> ofCompany = new ArrayList<>();
        for (CarStation c : carStations)
            if (company == null || company.isBlank() || c.company.equals(company.trim()))
                ofCompany.add(c);
        List<Object> out = new ArrayList<>();
        for (CarStation c : best(ofCompany, query, c -> new String[]{c.name, c.address}))
            out.add(Map.of("value", c.name, "label", c.company));
        return out;
    }

    /** Baidu's search keeps to the city named; Google's covers every place. */
    List<Object> places(String query, String source, String city) {
        List<Place> candidates = new ArrayList<>();
        for (Place p : places)
            if (!"baidu".equals(source) || city == null || city.isBlank() || p.city.equals(city.trim()))
                candidates.add(p);
        List<Object> out = new ArrayList<>();
        for (Place p : best(candidates, query, p -> new String[]{p.name, p.address})) {
            Map<String, Object> j = new LinkedHashMap<>();
            j.put("name", p.name);
            j.put("address", p.address);
            j.put("lat", p.lat);
            j.put("lng", p.lng);
            out.add(j);
        }
        return out;
    }

    // ---- lookups by number ----

    /** The legs of the flight number flown on the date, in timetable order. */
    List<Object> flights(String number, LocalDate date) {
        List<Object> out = new ArrayList<>();
        String wanted = number == null ? "" : number.replace(" ", "").toUpperCase(Locale.ROOT);
        for (Leg l : legs) {
            if (!l.number.equals(wanted) || l.weekdays.indexOf('0' + date.getDayOfWeek().getValue()) < 0)
                continue;
            Map<String, Object> j = new LinkedHashMap<>();
            j.put("number", l.number);
            j.put("depart_time", date + " " + l.depart);
            j.put("arrival_time", date.plusDays(l.days) + " " + l.arrive);
            j.put("depart_airport", Map.of("code", l.from, "short_name", airports.get(l.from).shortName));
            j.put("arrival_airport", Map.of("code", l.to, "short_name", airports.get(l.to).shortName));
            out.add(j);
        }
        return out;
    }

    /** The train's stops (none for an unknown number); trains run every day. */
    Map<String, Object> trainline(String number, LocalDate date) {
        String wanted = number == null ? "" : number.trim().toUpperCase(Locale.ROOT);
        List<Object> list = new ArrayList<>();
        for (Stop s : stops) {
            if (!s.train.equals(wanted))
                continue;
            Map<String, Object> j = new LinkedHashMap<>();
            j.put("day", s.day);
            j.put("station_name", s.station);
            j.put("arrival_time", s.arrive.equals("-") ? null : s.arrive);
            j.put("depart_time", s.depart.equals("-") ? null : s.depart);
            list.add(j);
        }
        return Map.of("station_list", list);
    }

    // ---- the trip hook ----

    /**
     * Airports, stations and car stations the tables know become their full objects (a flight
     * also gets its airports' offsets; an unknown airport is China time); a hotel stay's posted
     * hotel_addr, hotel_phone, hotel_lat and hotel_lng (the newer address and phone screens) go
     * into its hotel.
     */
    void resolve(Store store, Store.Trip t) {
        Map<String, Object> f = t.fields;
        switch (t.kind) {
            case "flighttrip" -> {
                for (String end : new String[]{"depart", "arrival"}) {
                    if (!(f.get(end + "_airport") instanceof String text))
                        continue;
                    Airport a = airport(text);
                    f.put(end + "_time_offset", a == null ? "GMT+8" : a.offset);
                    if (a != null)
                        f.put(end + "_airport", airportJson(a));
                }
            }
            case "traintrip" -> {
                for (String key : new String[]{"depart_station", "arrival_station"})
                    if (f.get(key) instanceof String name && stations.containsKey(name.trim())) {
                        Place s = stations.get(name.trim());
                        f.put(key, Map.of("name", s.name, "address", s.address, "lat", s.lat, "lng", s.lng));
                    }
            }
            case "carrental" -> {
                for (String key : new String[]{"pickup", "dropoff"}) {
                    if (!(f.get(key) instanceof String text) || !text.contains("--"))
                        continue;
                    String company = text.substring(0, text.indexOf("--")).trim();
                    String name = text.substring(text.indexOf("--") + 2).trim();
                    for (CarStation c : carStations)
                        if (c.company.equals(company) && c.name.equals(name))
                            f.put(key, Map.of("company", c.company, "name", c.name, "address", c.address,
                                    "latitude", c.lat, "longitude", c.lng));
                }
            }
            case "hotelstay" -> {
                if (!(f.get("hotel_name") instanceof Map<?, ?> old))
                    return;
                Map<Object, Object> hotel = new LinkedHashMap<>(old);
                for (String key : new String[]{"hotel_addr", "hotel_phone", "hotel_lat", "hotel_lng"})
                    if (f.get(key) != null)
                        hotel.put(key, f.get(key) instanceof Number n ? n.doubleValue() : f.get(key));
                f.put("hotel_name", hotel);
            }
            default -> {
            }
        }
    }

    /** "Name(PEK)" by its code, else a bare code or name. */
    Airport airport(String text) {
        java.util.regex.Matcher m = Trips.AIRPORT.matcher(text);
        if (m.matches())
            return airports.get(m.group(2).toUpperCase(Locale.ROOT));
        for (Airport a : airports.values())
            if (a.code.equalsIgnoreCase(text.trim()) || a.name.equals(text.trim()) || a.shortName.equals(text.trim()))
                return a;
        return null;
    }

    static Map<String, Object> airportJson(Airport a) {
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("airport_name", a.name);
        j.put("airport_code", a.code);
        j.put("city_name", a.city);
        j.put("new_short_name", a.shortName);
        j.put("airport_addr", a.address);
        j.put("airport_lat", a.lat);
        j.put("airport_lng", a.lng);
        return j;
    }

    // ---- helpers ----

    /**
     * The items one of whose names holds the query (ignoring case): those with a name equal to
     * it first, then those with a name starting with it; at most LIMIT. A blank query finds none.
     */
    static <T> List<T> best(Iterable<T> items, String query, Function<T, String[]> names) {
        List<T> found = new ArrayList<>();
        if (query == null || query.isBlank())
            return found;
        String q = query.trim().toLowerCase(Locale.ROOT);
        Map<T, Integer> rank = new IdentityHashMap<>();
        for (T item : items) {
            int best = 3;
            for (String name : names.apply(item)) {
                String n = name.toLowerCase(Locale.ROOT);
                best = Math.min(best, n.equals(q) ? 0 : n.startsWith(q) ? 1 : n.contains(q) ? 2 : 3);
            }
            if (best < 3) {
                rank.put(item, best);
                found.add(item);
            }
        }
        found.sort(Comparator.comparing(rank::get)); // stable: table order within a rank
        return found.size() > LIMIT ? found.subList(0, LIMIT) : found;
    }

    static LocalDate date(String text) {
        if (text == null || text.isBlank())
            return LocalDate.now(Store.CHINA);
        try {
            return LocalDate.parse(text.trim());
        } catch (DateTimeParseException e) {
            throw new Failure(400, "date must be yyyy-MM-dd");
        }
    }

    /** The rows of a tab-separated table, without blank lines and '#' comments. */
    static List<String[]> table(String name) {
        try {
            List<String[]> rows = new ArrayList<>();
            for (String line : Files.readAllLines(DATA.resolve(name + ".tsv"), StandardCharsets.UTF_8))
                if (!line.isBlank() && !line.startsWith("#"))
                    rows.add(line.split("\t"));
            return rows;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static double num(String s) {
        return Double.parseDouble(s.trim());
    }
}
