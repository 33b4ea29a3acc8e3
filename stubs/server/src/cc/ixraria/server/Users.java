/*
 * Replacement backend: a stand-in for the app's server, which cannot be had.
 * The user's own pages: the avatar upload and the stored avatars served at the size asked for,
 * and the travel statistics computed from the user's stored items; and the car-hire offer page.
 *
 *   POST /useraccount/avatar/upload/   multipart: username, api_key, avatar (an image) -> {avatar_url}
 *   GET  /media/avatar/<name>[@<w>w_<h>h_<suffix>.jpg]   the image, scaled and centre-cropped to w x h
 *   GET  /trip/user_stat/   {status: {...}} for the flight, hotel and train tabs
 *   GET  /yidao/android.html   the offer page; its webview:share link opens the app's share board
 */
package cc.ixraria.server;

import cc.ixraria.server.Server.Failure;
import cc.ixraria.server.Server.Reply;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.ToDoubleFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

final class Users {
    /** Avatar URLs name the app's image host; the app's URL rewrite sends them here. */
    static final String IMAGE_HOST = "https://tripshare.example";
    static final String AVATARS = "/media/avatar/";
    static final int MAX_SIDE = 2048;
    static final Pattern PART_NAME = Pattern.compile("(?i)\\bname=\"([^\"]*)\"");
    static final Path DATA = Paths.get(System.getProperty("ixraria.refdata", "stubs/server/data"));

    final Store store;
    /** Stored avatars by file name, as JPEG. */
    final Map<String, byte[]> avatars = new HashMap<>();

    private Users(Store store) {
        this.store = store;
    }

    static void addRoutes(Server server, Store store) {
        Users users = new Users(store);
        server.route("POST", "/useraccount/avatar/upload/?", users::upload);
        server.route("GET", AVATARS + "([A-Za-z0-9_]+)(?:(?:@|%40)(\\d+)w_(\\d+)h_[^/]*\\.jpg)?", users::image);
        server.route("GET", "/trip/user_stat/?", r -> Reply.json(200, Map.of("status", users.statistics(r.user(store)))));
        server.route("GET", "/yidao/android.html", r -> Imports.page("约车优惠",
                "<h1>约车优惠</h1><p>用约车出行，领取乘车优惠。</p><p><a href=\"webview:share\">分享给朋友</a></p>"));
    }

    // ---- avatars ----

    /** A multipart upload; the picture replaces the user's avatar. */
    Reply upload(Request r) throws IOException {
        Map<String, byte[]> parts = multipart(r.bytes);
        String username = part(parts, "username"), apiKey = part(parts, "api_key");
        Store.User user = store.authenticate(username != null ? username : r.param("username"),
                apiKey != null ? apiKey : r.param("api_key"));
        if (user == null)
            throw new Failure(401, "");
        byte[] data = parts.get("avatar");
        BufferedImage image = data == null ? null : ImageIO.read(new ByteArrayInputStream(data));
        if (image == null)
            throw new Failure(400, "avatar must be an image");
        if (user.avatar != null && user.avatar.startsWith(IMAGE_HOST + AVATARS))
            avatars.remove(user.avatar.substring((IMAGE_HOST + AVATARS).length()));
        String name = "u" + user.id + "_" + store.hex(8);
        avatars.put(name, jpeg(image));
        user.avatar = IMAGE_HOST + AVATARS + name;
        return Reply.json(200, Map.of("avatar_url", user.avatar));
    }

    static String part(Map<String, byte[]> parts, String name) {
        byte[] b = parts.get(name);
        return b == null ? null : new String(b, StandardCharsets.UTF_8).trim();
    }

    /**
     * The parts of a multipart/form-data body by name. The boundary is taken from the body's first
     * line; a body that ends without the closing "--" (as the app sends it) is taken as complete.
     */
    static Map<String, byte[]> multipart(byte[] body) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        int eol = indexOf(body, "\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
        if (eol < 3 || body[0] != '-' || body[1] != '-')
            throw new Failure(400, "a multipart body is required");
        byte[] next = ("\r\n" + new String(body, 0, eol, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = eol + 2;
        while (pos < body.length) {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            if (headersEnd < 0)
                break;
            String headers = new String(body, pos, headersEnd - pos, StandardCharsets.UTF_8);
            int start = headersEnd + 4;
            int end = indexOf(body, next, start);
            if (end < 0)
                end = body.length;
            Matcher name = PART_NAME.matcher(headers);
            if (name.find())
                parts.put(name.group(1), Arrays.copyOfRange(body, start, end));
            pos = end + next.length;
            if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-')
                break;
            pos += 2; // the CRLF after the boundary
        }
        return parts;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    /** A stored avatar; with a size, scaled to cover w x h and cropped to exactly that. */
    Reply image(Request r) throws IOException {
        byte[] data = avatars.get(r.arg(1));
        if (data == null)
            throw new Failure(404, "not found");
        if (r.arg(2) != null) {
            int w = r.intArg(2), h = r.intArg(3);
            if (w < 1 || h < 1 || w > MAX_SIDE || h > MAX_SIDE)
                throw new Failure(400, "size must be 1 to " + MAX_SIDE);
            BufferedImage source = ImageIO.read(new ByteArrayInputStream(data));
            BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = out.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            double scale = Math.max((double) w / source.getWidth(), (double) h / source.getHeight());
            int sw = (int) Math.ceil(source.getWidth() * scale), sh = (int) Math.ceil(source.getHeight() * scale);
            g.drawImage(source, (w - sw) / 2, (h - sh) / 2, sw, sh, null);
            g.dispose();
            data = jpeg(out);
        }
        return new Reply(200, "image/jpeg", data);
    }

    static byte[] jpeg(BufferedImage image) throws IOException {
        BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = rgb.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(rgb, "jpg", out);
        return out.toByteArray();
    }
    // ---- statistics ----

    /** One user's figures over the items the user sees (own itineraries, shared ones, joined trips). */
    static final class Figures {
        int flights, stays, trains;
        double km;
        long flightMinutes, hotelDays, maxStay, trainMinutes;
        final Set<String> hotels = new HashSet<>();
        final Map<String, Integer> airports = new HashMap<>(), carriers = new HashMap<>(),
                hotelCities = new HashMap<>(), stations = new HashMap<>(), trainLines = new HashMap<>();
    }

    Map<String, Object> statistics(Store.User user) {
        Figures mine = figures(user);
        List<Figures> others = new ArrayList<>();
        for (Store.User u : store.users.values())
            if (u != user)
                others.add(figures(u));
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("flight_rank", rank(mine, others, f -> f.km));
        s.put("hotel_rank", rank(mine, others, f -> f.stays));
        s.put("train_rank", rank(mine, others, f -> f.trains));
        s.put("flighttrip_count", mine.flights);
        s.put("flight_distance", String.valueOf(Math.round(mine.km)));
        s.put("flight_time", String.valueOf(Math.round(mine.flightMinutes / 60.0)));
        s.put("airport_count_new", mostFirst(mine.airports));
        s.put("carriers_new", mostFirst(mine.carriers));
        s.put("hotelstay_count", mine.stays);
        s.put("hotel_count", String.valueOf(mine.hotels.size()));
        s.put("hotel_days", String.valueOf(mine.hotelDays));
        s.put("max_stay", String.valueOf(mine.maxStay));
        s.put("hotel_cities", mostFirst(mine.hotelCities));
        s.put("train_count", String.valueOf(mine.trains));
        long hours = Math.round(mine.trainMinutes / 60.0);
        s.put("train_time", hours >= 10000 ? String.format("%.1f万", hours / 10000.0) : String.valueOf(hours));
        s.put("station_count_new", mostFirst(mine.stations));
        s.put("train_lines_new", mostFirst(mine.trainLines));
        return s;
    }

    /** The share (0 to 100) of the other users whose figure is below the user's. */
    static int rank(Figures mine, List<Figures> others, ToDoubleFunction<Figures> figure) {
        if (others.isEmpty())
            return 0;
        int below = 0;
        for (Figures f : others)
            if (figure.applyAsDouble(f) < figure.applyAsDouble(mine))
                below++;
        return below * 100 / others.size();
    }

    static Map<String, Integer> mostFirst(Map<String, Integer> counts) {
        Map<String, Integer> sorted = new LinkedHashMap<>();
        counts.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .forEach(e -> sorted.put(e.getKey(), e.getValue()));
        return sorted;
    }

    Figures figures(Store.User user) {
        Figures f = new Figures();
        for (Store.Trip t : store.tripsOf(user)) {
            Map<String, Object> fields = t.fields;
            switch (t.kind) {
                case "flighttrip" -> {
                    f.flights++;
                    String[] from = airport(fields.get("depart_airport")), to = airport(fields.get("arrival_airport"));
                    count(f.airports, from[0]);
                    count(f.airports, to[0]);
                    String number = t.text("flight_number").trim().toUpperCase();
                    if (number.length() >= 2)
                        count(f.carriers, reference("airlines.tsv", number.substring(0, 2), 1, number.substring(0, 2)));
                    if (!from[2].isEmpty() && !to[2].isEmpty())
                        f.km += greatCircleKm(Double.parseDouble(from[2]), Double.parseDouble(from[3]),
                                Double.parseDouble(to[2]), Double.parseDouble(to[3]));
                    f.flightMinutes += minutes(fields.get("depart_time"), offset(fields.get("depart_time_offset"), from[4]),
                            fields.get("arrival_time"), offset(fields.get("arrival_time_offset"), to[4]));
                }
                case "hotelstay" -> {
                    f.stays++;
                    Map<?, ?> hotel = fields.get("hotel_name") instanceof Map<?, ?> m ? m : Map.of();
                    String name = hotel.get("hotel_name") instanceof String n ? n : "";
                    f.hotels.add(hotel.get("id") != null ? "#" + hotel.get("id") : name);
                    long days = Math.max(1, day(fields.get("checkout_date")).toEpochDay() - day(fields.get("checkin_date")).toEpochDay());
                    f.hotelDays += days;
                    f.maxStay = Math.max(f.maxStay, days);
                    String city = hotel.get("city") instanceof String c && !c.isBlank() ? c
                            : reference("hotels.tsv", name, 5, t.itinerary.destCity.id() != 1 ? t.itinerary.destCity.name() : "");
                    count(f.hotelCities, city);
                }
                case "traintrip" -> {
                    f.trains++;
                    count(f.stations, name(fields.get("depart_station")));
                    count(f.stations, name(fields.get("arrival_station")));
                    count(f.trainLines, t.text("train_number").trim().toUpperCase());
                    f.trainMinutes += minutes(fields.get("depart_time"), "GMT+8", fields.get("arrival_time"), "GMT+8");
                }
                default -> {
                }
            }
        }
        return f;
    }

    static void count(Map<String, Integer> counts, String key) {
        if (key != null && !key.isBlank())
            counts.merge(key.trim(), 1, Integer::sum);
    }

    static String name(Object station) {
        return station instanceof Map<?, ?> m && m.get("name") instanceof String n ? n : "";
    }

    /** name, code, lat, lng, offset of an airport object; what it lacks comes from airports.tsv. */
    String[] airport(Object value) {
        Map<?, ?> a = value instanceof Map<?, ?> m ? m : Map.of();
        String code = a.get("airport_code") instanceof String c ? c.trim().toUpperCase() : "";
        String[] row = rows("airports.tsv").getOrDefault(code, new String[0]);
        String name = a.get("airport_name") instanceof String n && !n.isBlank() ? n : row.length > 1 ? row[1] : code;
        String lat = a.get("airport_lat") instanceof Number n ? n.toString() : row.length > 6 ? row[5] : "";
        String lng = a.get("airport_lng") instanceof Number n ? n.toString() : row.length > 6 ? row[6] : "";
        if (lat.isEmpty() || lng.isEmpty())
            lat = lng = "";
        return new String[]{name, code, lat, lng, row.length > 4 ? row[4] : "GMT+8"};
    }

    static String offset(Object given, String otherwise) {
        return given instanceof String s && !s.isBlank() ? s : otherwise;
    }

    /** Minutes from one wall-clock time to another, each in its own offset; 0 if unknown or negative. */
    static long minutes(Object from, String fromZone, Object to, String toZone) {
        try {
            long start = LocalDateTime.parse((String) from).toEpochSecond(ZoneOffset.UTC) * 1000
                    - TimeZone.getTimeZone(fromZone).getRawOffset();
            long end = LocalDateTime.parse((String) to).toEpochSecond(ZoneOffset.UTC) * 1000
                    - TimeZone.getTimeZone(toZone).getRawOffset();
            return Math.max(0, (end - start) / 60000);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static LocalDate day(Object value) {
        try {
            return LocalDate.parse(String.valueOf(value).substring(0, 10).replace('/', '-'));
        } catch (RuntimeException e) {
            throw new Failure(500, "bad stored date " + value);
        }
    }

    static double greatCircleKm(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    // ---- reference data ----

    final Map<String, Map<String, String[]>> tables = new HashMap<>();

    /** The rows of a data file keyed by their first column. */
    Map<String, String[]> rows(String file) {
        return tables.computeIfAbsent(file, name -> {
            Map<String, String[]> rows = new HashMap<>();
            try {
                for (String line : Files.readAllLines(DATA.resolve(name), StandardCharsets.UTF_8))
                    if (!line.isBlank() && !line.startsWith("#"))
                        rows.putIfAbsent(line.split("\t")[0].trim(), line.split("\t"));
            } catch (IOException e) {
                // no such data here: every look-up falls back
            }
            return rows;
        });
    }

    /** Column col of the row of file keyed key, else otherwise. */
    String reference(String file, String key, int col, String otherwise) {
        String[] row = rows(file).get(key);
        return row != null && row.length > col ? row[col].trim() : otherwise;
    }
}
