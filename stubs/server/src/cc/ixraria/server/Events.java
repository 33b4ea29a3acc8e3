/*
 * Replacement backend: a stand-in for the app's server, which cannot be had.
 * What an event's page asks besides the item itself (Trips) and its train's stops (Lookups'
 * /info/autocomplete/trainline/): the key of the flight-status service, and that service, which
 * is not rebuilt as such and is answered here in its own shape from the flight legs of
 * stubs/server/data/flights.tsv (airports' offsets from airports.tsv) and the current time.
 *
 *   GET /trip/get_keys/jhfs/?username&api_key   {key}; 401 without a valid account
 *   GET /plan/s?key&name&date                   {resultcode, reason, error_code, result: [leg]}
 *       date yyyy-MM-dd in the departure airport's offset; the legs of the flight number flown
 *       that day (none: result []). leg = {FlightNo, DepCode, ArrCode, DepTime, ArrTime,
 *       Dexpected, Aexpected, Dactual, Aactual ("yyyy-MM-dd HH:mm" China time, "" when none),
 *       status, BoardingGate, bagClaim}. status: 计划 before the departure, 延误 while a reported
 *       delay holds it back, 起飞 in the air, 到达 after the arrival, 取消 when reported cancelled.
 *       A key this server did not hand out answers error_code 10001 and no result.
 * The delays and cancellations are reported through report(), as an airline's operations feed
 * would; nothing is disrupted otherwise.
 */
package cc.ixraria.server;

import cc.ixraria.server.Server.Failure;
import cc.ixraria.server.Server.Reply;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.WeakHashMap;

public final class Events {
    /** A reported delay of this many minutes means the flight is cancelled. */
    public static final int CANCELLED = -1;
    static final DateTimeFormatter JUHE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    private static final Map<Store, Events> BY_STORE = Collections.synchronizedMap(new WeakHashMap<>());

    final String key;
    final Map<String, ZoneId> offsets = new HashMap<>();
    final List<String[]> legs = Lookups.table("flights");
    /** "number/date" to the delay in minutes, or CANCELLED. */
    final Map<String, Integer> disruptions = new HashMap<>();

    private Events(Store store) {
        key = store.hex(16);
        for (String[] a : Lookups.table("airports"))
            offsets.put(a[0], TimeZone.getTimeZone(a[4]).toZoneId());
    }

    static void addRoutes(Server server, Store store) {
        Events events = new Events(store);
        BY_STORE.put(store, events);
        server.route("GET", "/trip/get_keys/jhfs/?", r -> {
            r.user(store);
            return Reply.json(200, Map.of("key", events.key));
        });
        server.route("GET", "/plan/s/?", r -> Reply.json(200, events.status(r.param("key"), r.param("name"),
                r.param("date"), Instant.now())));
    }

    /** The flight-status service of the server holding this store. */
    public static Events of(Store store) {
        return BY_STORE.get(store);
    }

    /** Reports the flight of that number leaving on that day delayed by minutes, or CANCELLED. */
    public synchronized void report(String number, LocalDate date, int minutes) {
        disruptions.put(number.toUpperCase(Locale.ROOT) + "/" + date, minutes);
    }

    synchronized Map<String, Object> status(String key, String name, String date, Instant now) {
        Map<String, Object> reply = new LinkedHashMap<>();
        if (!this.key.equals(key)) {
            reply.put("resultcode", "101");
            reply.put("reason", "错误的请求KEY");
            reply.put("result", null);
            reply.put("error_code", 10001);
            return reply;
        }
        LocalDate day;
        try {
            day = LocalDate.parse(date == null ? "" : date.trim());
        } catch (DateTimeParseException e) {
            throw new Failure(400, "date must be yyyy-MM-dd");
        }
        String number = name == null ? "" : name.replace(" ", "").toUpperCase(Locale.ROOT);
        List<Object> result = new ArrayList<>();
        for (String[] leg : legs)
            if (leg[0].equals(number) && leg[6].indexOf('0' + day.getDayOfWeek().getValue()) >= 0)
                result.add(leg(leg, day, now));
        reply.put("resultcode", "200");
        reply.put("reason", "Success");
        reply.put("result", result);
        reply.put("error_code", 0);
        return reply;
    }

    /** One leg's status on the day at the time now. */
    private Map<String, Object> leg(String[] leg, LocalDate day, Instant now) {
        ZoneId from = offsets.getOrDefault(leg[1], Store.CHINA), to = offsets.getOrDefault(leg[2], Store.CHINA);
        Instant depart = LocalDateTime.of(day, LocalTime.parse(leg[3])).atZone(from).toInstant();
        Instant arrive = LocalDateTime.of(day.plusDays(Integer.parseInt(leg[5])), LocalTime.parse(leg[4]))
                .atZone(to).toInstant();
        int delay = disruptions.getOrDefault(leg[0] + "/" + day, 0);
        Instant expectedDepart = depart.plusSeconds(60L * Math.max(delay, 0));
        Instant expectedArrive = arrive.plusSeconds(60L * Math.max(delay, 0));
        String status, dExpected = "", aExpected = "", dActual = "", aActual = "";
        if (delay == CANCELLED) {
            status = "取消";
        } else if (now.isBefore(expectedDepart)) {
            status = delay > 0 ? "延误" : "计划";
            if (delay > 0)
                dExpected = time(expectedDepart);
            aExpected = time(expectedArrive);
        } else if (now.isBefore(expectedArrive)) {
            status = "起飞";
            dActual = time(expectedDepart);
            aExpected = time(expectedArrive);
        } else {
            status = "到达";
            dActual = time(expectedDepart);
            aActual = time(expectedArrive);
        }
        // Gate and belt follow from the flight and its day; the belt is known once it has left.
        int seed = Math.floorMod((leg[0] + day).hashCode(), 1000);
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("FlightNo", leg[0]);
        j.put("DepCode", leg[1]);
        j.put("ArrCode", leg[2]);
        j.put("DepTime", time(depart));
        j.put("ArrTime", time(arrive));
        j.put("Dexpected", dExpected);
        j.put("Aexpected", aExpected);
        j.put("Dactual", dActual);
        j.put("Aactual", aActual);
        j.put("status", status);
        j.put("BoardingGate", status.equals("取消") ? "" : String.valueOf(1 + seed % 40));
        j.put("bagClaim", status.equals("起飞") || status.equals("到达") ? String.valueOf(1 + seed / 40 % 20) : "");
        return j;
    }

    static String time(Instant instant) {
        return JUHE_TIME.format(instant.atZone(Store.CHINA));
    }
}
