/*
 * Replacement backend: a stand-in for the app's server, which cannot be had.
 * Currency rates and city weather, computed from the small data files under stubs/server/data
 * (currencies.tsv, climate.tsv, weather_codes.tsv; the folder is the system property ixraria.refdata
 * if set).
 *
 *   GET /currency/api/v1/current/          {meta, objects: [Currency]}; rate_to_rmb is RMB per 100 units
 *   GET /currency/api/v1/current/<id>/     one Currency, 404 if unknown
 *   GET /trip/destcity_weather/?id=<city>  {"yyyy/MM/dd": [{weather, temp: [high, low], wind, windlevel,
 *                                          weather_string: [day, night], quality?, AQI?}], ...} from
 *                                          yesterday to five days ahead (China dates); only date keys at
 *                                          the top level; {} for the unknown city (1); 404 for no city
 *
 * The forecast is generated deterministically per city and date from the city's climate row (the
 * seasonal mean between January and July plus a day's variation). Each climate city is registered
 * as a Store city if no city has its name yet. A trip's posted "currency" (a currency URI, an id or
 * a code such as "USD") becomes the full currency object the app reads, by a trip hook.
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
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

final class RefData {
    static final String CURRENCY = "/currency/api/v1/current/";
    static final String[] WINDS = {"北风", "东北风", "东风", "东南风", "南风", "西南风", "西风", "西北风"};
    static final String[] WIND_LEVELS = {"微风", "3-4级", "4-5级"};

    record Currency(int id, String nameEn, String nameCn, double rateToRmb) {
        Map<String, Object> toJson() {
            Map<String, Object> j = new LinkedHashMap<>();
            j.put("id", id);
            j.put("resource_uri", CURRENCY + id + "/");
            j.put("name_en", nameEn);
            j.put("name_cn", nameCn);
            j.put("rate_to_rmb", rateToRmb);
            return j;
        }
    }

    record Climate(String city, boolean china, int janHigh, int janLow, int julHigh, int julLow,
                   int wetPercent, Integer aqi) {
    }

    record WeatherCode(int code, String text, String kind) {
    }

    static final Map<Integer, Currency> currencies = new LinkedHashMap<>();
    static final Map<String, Climate> climates = new LinkedHashMap<>();
    static final List<WeatherCode> codes = new ArrayList<>();

    private RefData() {
    }

    static void addRoutes(Server server, Store store) {
        load();
        synchronized (store) {
            for (Climate c : climates.values())
                if (!c.city().equals("*") && cityNamed(store, c.city()) == null)
                    store.addCity(new Store.City(freeCityId(store), c.city(), c.china()));
        }
        store.tripHooks.add((s, trip) -> resolveCurrency(trip.fields));
        server.route("GET", CURRENCY + "?", r -> {
            List<Object> objects = new ArrayList<>();
            for (Currency c : currencies.values())
                objects.add(c.toJson());
            Map<String, Object> list = new LinkedHashMap<>();
            list.put("meta", Accounts.meta(objects.size()));
            list.put("objects", objects);
            return Reply.json(200, list);
        });
        server.route("GET", CURRENCY + "(\\d+)/?", r -> {
            Currency c = currencies.get(r.intArg(1));
            if (c == null)
                throw new Failure(404, "not found");
            return Reply.json(200, c.toJson());
        });
        server.route("GET", "/trip/destcity_weather/?", r -> {
            int id;
            try {
                id = Integer.parseInt(r.required("id").trim());
            } catch (NumberFormatException e) {
                throw new Failure(400, "id must be a city id");
            }
            Store.City city = store.city(id);
            if (city == null)
                throw new Failure(404, "no city " + id);
            return Reply.json(200, forecast(city, LocalDate.now(Store.CHINA)));
        });
    }

    static synchronized void load() {
        if (!currencies.isEmpty())
            return;
        for (String[] f : rows("currencies.tsv"))
            currencies.put(Integer.parseInt(f[0]), new Currency(Integer.parseInt(f[0]), f[1], f[2], Double.parseDouble(f[3])));
        for (String[] f : rows("weather_codes.tsv"))
            codes.add(new WeatherCode(Integer.parseInt(f[0]), f[1], f[2]));
        for (String[] f : rows("climate.tsv"))
            climates.put(f[0], new Climate(f[0], f[1].equals("1"), Integer.parseInt(f[2]), Integer.parseInt(f[3]),
                    Integer.parseInt(f[4]), Integer.parseInt(f[5]), Integer.parseInt(f[6]),
                    f.length > 7 && !f[7].isBlank() ? Integer.valueOf(f[7]) : null));
    }

    /** The rows of a data file, split at tabs; blank lines and "#" comments are skipped. */
    static List<String[]> rows(String name) {
        Path dir = Paths.get(System.getProperty("ixraria.refdata", "stubs/server/data"));
        List<String[]> rows = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(dir.resolve(name), StandardCharsets.UTF_8))
                if (!line.isBlank() && !line.startsWith("#"))
                    rows.add(line.split("\t", -1));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return rows;
    }

    static Store.City cityNamed(Store store, String name) {
        for (Store.City c : store.cities.values())
            if (c.name().equals(name))
                return c;
        return null;
    }

    static int freeCityId(Store store) {
        int id = 1;
        for (int taken : store.cities.keySet())
            id = Math.max(id, taken);
        return id + 1;
    }

    /** The currency a URI "/currency/api/v1/current/<id>/", a bare id or a code names, or null. */
    static Currency currency(Object value) {
        if (value instanceof Number n)
            return currencies.get(n.intValue());
        if (!(value instanceof String s))
            return null;
        Integer id = Store.idIn(s, CURRENCY);
        if (id != null)
            return currencies.get(id);
        for (Currency c : currencies.values())
            if (c.nameEn().equalsIgnoreCase(s.trim()))
                return c;
        return null;
    }

    /** A posted currency becomes the currency object; null drops it; an unknown one is refused. */
    static void resolveCurrency(Map<String, Object> fields) {
        if (!fields.containsKey("currency") || fields.get("currency") instanceof Map)
            return;
        Object value = fields.get("currency");
        if (value == null || value instanceof String s && s.isBlank()) {
            fields.remove("currency");
            return;
        }
        Currency c = currency(value);
        if (c == null)
            throw new Failure(400, "unknown currency " + value);
        fields.put("currency", c.toJson());
    }

    /** The city's forecast from yesterday to five days after today. */
    static Map<String, Object> forecast(Store.City city, LocalDate today) {
        Map<String, Object> days = new LinkedHashMap<>();
        if (city.id() == 1)
            return days; // the unknown city has no weather
        Climate climate = climates.getOrDefault(city.name(), climates.get("*"));
        for (LocalDate d = today.minusDays(1); !d.isAfter(today.plusDays(5)); d = d.plusDays(1))
            days.put(d.format(Trips.DATE), List.of(day(city, climate, d)));
        return days;
    }

    /** One day's weather, the same for the same city and date. */
    static Map<String, Object> day(Store.City city, Climate c, LocalDate date) {
        Random random = new Random(city.name().hashCode() * 1_000_003L + date.toEpochDay());
        // 0 in mid-January, 1 in mid-July
        double season = (1 - Math.cos(2 * Math.PI * (date.getDayOfYear() - 15) / 365.25)) / 2;
        boolean wet = random.nextInt(100) < c.wetPercent();
        int high = (int) Math.round(c.janHigh() + season * (c.julHigh() - c.janHigh()) + random.nextGaussian() * 2 - (wet ? 2 : 0));
        int low = (int) Math.round(c.janLow() + season * (c.julLow() - c.janLow()) + random.nextGaussian() * 2);
        low = Math.min(low, high - 2);
        String kind = !wet ? "clear" : low <= 0 ? "snow" : "rain";
        WeatherCode dayCode = pick(kind, random);
        WeatherCode nightCode = random.nextInt(100) < 30 ? pick(kind, random) : dayCode;
        Map<String, Object> w = new LinkedHashMap<>();
        w.put("weather", dayCode.code());
        w.put("temp", List.of(high, low));
        if (c.aqi() != null) {
            int aqi = (int) Math.max(15, Math.round(c.aqi() * (wet ? 0.6 : 1) + random.nextGaussian() * 25));
            w.put("quality", quality(aqi));
            w.put("AQI", String.valueOf(aqi));
        }
        w.put("wind", WINDS[random.nextInt(WINDS.length)]);
        w.put("windlevel", WIND_LEVELS[random.nextInt(WIND_LEVELS.length)]);
        w.put("weather_string", List.of(dayCode.text(), nightCode.text()));
        return w;
    }

    static WeatherCode pick(String kind, Random random) {
        List<WeatherCode> of = new ArrayList<>();
        for (WeatherCode w : codes)
            if (w.kind().equals(kind))
                of.add(w);
        return of.get(random.nextInt(of.size()));
    }

    /** The Chinese air-quality band of an AQI. */
    static String quality(int aqi) {
        return aqi <= 50 ? "优" : aqi <= 100 ? "良" : aqi <= 150 ? "轻度污染" : aqi <= 200 ? "中度污染"
                : aqi <= 300 ? "重度污染" : "严重污染";
    }
}
