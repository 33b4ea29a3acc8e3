/*
 * Part of the replacement backend: a stand-in for the app's server, which cannot be had.
 * Importing bookings: the mailboxes bound to an account, mailbox scans and booking SMS.
 *
 *   GET|POST /useraccount/api/useraccount_api/userbindemail/       list | bind (201 + entry)
 *   PUT|DELETE /useraccount/api/useraccount_api/userbindemail/<id>/ change (200 + entry) | 204
 *     a refused bind or change answers exactly 400 with {"userbindemail": {"msg": ...}}
 *   GET /o/oauth2/auth            stand-in for Google's consent page (a sign-in service not
 *                                 rebuilt): signs in the Google account login_hint names and
 *                                 redirects to the https redirect_uri with a code and the state
 *                                 (on deny, with error=access_denied)
 *   GET /useraccount/googleoauth2callback?code&state=<username>|<api_key>
 *                                 binds that Gmail address; the page's first <p> says
 *                                 "<mail>授权成功"
 *   GET /trip/scan_mailbox/?email&fromdatetime   starts a scan: {task_id, result}
 *   GET /trip/check_scan_status/?task_id          reads the next mail of the scan:
 *                                 {result (null while running), status, success, fail, count, data}
 *   POST /sms/process/ (form username, api_key, content[, itinerary])
 *                                 one booking text into an item: {result, message, itinerary, ...}
 *
 * No mail server can be reached, so the mailboxes are a local store in the imports folder of the
 * reference data (stubs/server/data/imports): mailboxes.tsv gives each address its password and mbox
 * file. A bound mailbox must be one of them, with its password. Booking texts (mails and SMS) are
 * read for a flight, a train or a hotel stay; a train that names only its departure is completed
 * from trains.tsv, and the place a trip goes to is found by airports.tsv, stations.tsv or a city name.
 */
package cc.ixraria.server;

import cc.ixraria.server.Server.Failure;
import cc.ixraria.server.Server.Reply;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Imports {
    static final String BIND = "/useraccount/api/useraccount_api/userbindemail/";
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    static final Map<Store, Imports> BY_STORE = Collections.synchronizedMap(new WeakHashMap<>());

    /** A mailbox bound to an account. */
    public static final class Mailbox {
        public final int id;
        public final Store.User user;
        public String address;
        public int autoScan = 1;
        /** 1 once a scan of it has completed. */
        public int success;
        /** China time of the last completed scan's start, null before. */
        public LocalDateTime lastCheck;

        Mailbox(int id, Store.User user, String address) {
            this.id = id;
            this.user = user;
            this.address = address;
        }

        public String resourceUri() {
            return BIND + id + "/";
        }
    }

    record Mail(LocalDateTime date, String subject, String body) {
    }

    record Stop(String station, int day, String arrives) {
    }

    /** What a booking text holds: the trip's fields, a short summary and the place it goes to. */
    record Booking(String kind, Map<String, Object> fields, String summary, String destination,
                   LocalDate start, LocalDate end) {
    }

    static final class Scan {
        final Mailbox box;
        final List<Mail> mails;
        final LocalDateTime started;
        int next, success, fail;
        final List<Object> data = new ArrayList<>();

        Scan(Mailbox box, List<Mail> mails, LocalDateTime started) {
            this.box = box;
            this.mails = mails;
            this.started = started;
        }
    }

    final Store store;
    /** The mailbox store: address (lower case) to password ("" for Google accounts) and mails. */
    final Map<String, String> passwords = new LinkedHashMap<>();
    final Map<String, List<Mail>> mails = new LinkedHashMap<>();
    final Map<String, List<Stop>> timetable = new LinkedHashMap<>();
    /** Station and airport names (full and short) to their city. */
    final Map<String, String> cityOf = new LinkedHashMap<>();
    final List<Mailbox> mailboxes = new ArrayList<>();
    final Map<String, Scan> scans = new LinkedHashMap<>();
    /** OAuth codes the Google stand-in handed out, to the address they sign in. */
    final Map<String, String> codes = new LinkedHashMap<>();
    private int nextId = 1;

    private Imports(Store store) {
        this.store = store;
        Path dir = Lookups.DATA.resolve("imports");
        for (String[] row : Lookups.table("trains"))
            timetable.computeIfAbsent(row[0], k -> new ArrayList<>()).add(new Stop(row[1], Integer.parseInt(row[2]), row[3]));
        for (String[] row : Lookups.table("stations"))
            cityOf.put(row[0], row[1]);
        for (String[] row : Lookups.table("airports")) {
            cityOf.put(row[1], row[3]);
            cityOf.put(row[2], row[3]);
        }
        try {
            for (String[] row : Lookups.table("imports/mailboxes")) {
                String address = row[0].toLowerCase();
                passwords.put(address, row.length > 1 ? row[1] : "");
                mails.put(address, row.length > 2 ? readMbox(dir.resolve(row[2])) : new ArrayList<>());
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the mailbox store in " + dir.toAbsolutePath(), e);
        }
    }

    /** The import state of the server that has this store. */
    public static Imports of(Store store) {
        return BY_STORE.get(store);
    }

    static void addRoutes(Server server, Store store) {
        Imports im = new Imports(store);
        BY_STORE.put(store, im);
        store.tripHooks.add(im::completeTrain);
        server.route("GET", BIND + "?", r -> {
            Store.User user = r.user(store);
            List<Object> objects = new ArrayList<>();
            for (Mailbox m : im.mailboxesOf(user))
                objects.add(json(m));
            Map<String, Object> list = new LinkedHashMap<>();
            list.put("meta", Accounts.meta(objects.size()));
            list.put("objects", objects);
            return Reply.json(200, list);
        });
        server.route("POST", BIND + "?", r -> im.bindRequest(r, null));
        server.route("PUT", BIND + "(\\d+)/?", r -> im.bindRequest(r, im.ownMailbox(r)));
        server.route("DELETE", BIND + "(\\d+)/?", r -> {
            im.mailboxes.remove(im.ownMailbox(r));
            return Reply.empty(204);
        });
        server.route("GET", "/o/oauth2/auth/?", im::consent);
        server.route("GET", "/useraccount/googleoauth2callback/?", im::oauthCallback);
        server.route("GET", "/trip/scan_mailbox/?", im::startScan);
        server.route("GET", "/trip/check_scan_status/?", im::scanStatus);
        server.route("POST", "/sms/process/?", im::processSms);
    }

    // ---- bound mailboxes ----

    public List<Mailbox> mailboxesOf(Store.User user) {
        synchronized (store) { // the lock every request holds
            List<Mailbox> list = new ArrayList<>();
            for (Mailbox m : mailboxes)
                if (m.user == user)
                    list.add(m);
            return list;
        }
    }

    /**
     * Binds the address to the user, as the app's bind screen does; the reason as an exception
     * (Failure 400) when the mailbox store refuses it.
     */
    public Mailbox bind(Store.User user, String address, String password) {
        synchronized (store) {
            return save(user, null, address, password, 1);
        }
    }

    Mailbox ownMailbox(Request r) {
        Store.User user = r.user(store);
        for (Mailbox m : mailboxes)
            if (m.id == r.intArg(1) && m.user == user)
                return m;
        throw new Failure(404, "not found");
    }

    /** POST (box null) or PUT of {emailAddr, auto_scan, password?}; a refusal is 400 + msg. */
    Reply bindRequest(Request r, Mailbox box) {
        Store.User user = r.user(store);
        Map<String, Object> body = r.jsonObject();
        String address = body.get("emailAddr") instanceof String s ? s.trim() : "";
        int autoScan = body.get("auto_scan") instanceof Number n ? n.intValue() : 1;
        try {
            Mailbox m = save(user, box, address, body.get("password") instanceof String p ? p : null, autoScan);
            return Reply.json(box == null ? 201 : 200, json(m));
        } catch (Failure f) {
            Map<String, Object> msg = new LinkedHashMap<>();
            msg.put("msg", f.getMessage());
            return Reply.json(400, Map.of("userbindemail", msg));
        }
    }

    /**
     * Checks the address and password against the mailbox store, as logging in to the mail
     * server would, then stores the binding. A change that keeps the address may leave out the
     * password.
     */
    private Mailbox save(Store.User user, Mailbox box, String address, String password, int autoScan) {
        String key = address.toLowerCase();
        if (!Accounts.EMAIL.matcher(address).matches())
            throw new Failure(400, "邮箱地址格式不正确");
        for (Mailbox m : mailboxesOf(user))
            if (m != box && m.address.equalsIgnoreCase(address))
                throw new Failure(400, "该邮箱已经绑定");
        boolean sameAddress = box != null && box.address.equalsIgnoreCase(address);
        if (!passwords.containsKey(key))
            throw new Failure(400, "无法连接该邮箱，请检查邮箱地址");
        if (passwords.get(key).isEmpty())
            throw new Failure(400, "该邮箱请通过 Gmail 授权绑定");
        if (!(sameAddress && (password == null || password.isEmpty())) && !passwords.get(key).equals(password))
            throw new Failure(400, "邮箱密码错误");
        if (box == null) {
            box = new Mailbox(nextId++, user, address);
            mailboxes.add(box);
        } else if (!sameAddress) {
            box.lastCheck = null;
            box.success = 0;
        }
        box.address = address;
        box.autoScan = autoScan == 0 ? 0 : 1;
        return box;
    }

    static Map<String, Object> json(Mailbox m) {
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("id", m.id);
        j.put("resource_uri", m.resourceUri());
        j.put("emailAddr", m.address);
        j.put("auto_scan", m.autoScan);
        j.put("success", m.success);
        j.put("last_check_time", m.lastCheck == null ? null : m.lastCheck.format(TIME));
        return j;
    }

    // ---- Google OAuth: the consent page's stand-in and the backend's callback ----

    /**
     * The consent page: without login_hint a sign-in form (it comes back here with login_hint, or
     * with deny); with a Google account of the store, a redirect to redirect_uri?state=..&code=..,
     * and on deny one with error=access_denied instead of the code. Like Google, it takes only an
     * https redirect_uri.
     */
    Reply consent(Request r) {
        // Google's authorization endpoint refuses a request with no client_id, or with a
        // redirect_uri not registered for that client. This stub never reads client_id and accepts
        // any https redirect_uri. The code it issues is redeemed directly by oauthCallback, which
        // takes it out of codes so it works only once.
        String account = r.param("login_hint");
        String redirect = r.required("redirect_uri");
        if (!redirect.startsWith("https://"))
            throw new Failure(400, "redirect_uri 必须使用 https");
        String back = redirect + (redirect.contains("?") ? "&" : "?") + "state="
                + URLEncoder.encode(r.param("state") == null ? "" : r.param("state"), StandardCharsets.UTF_8);
        String note = "";
        if (r.param("deny") != null) {
            return Reply.empty(302).header("Location", back + "&error=access_denied");
        } else if (account != null && "".equals(passwords.get(account.trim().toLowerCase()))) {
            String code = store.token(24);
            codes.put(code, account.trim());
            return Reply.empty(302).header("Location", back + "&code=" + code);
        } else if (account != null) {
            note = "<p>没有这个 Google 账号</p>";
        }
        StringBuilder form = new StringBuilder("<form method=\"get\" action=\"/o/oauth2/auth\">");
        for (Map.Entry<String, String> q : r.query.entrySet())
            if (!q.getKey().equals("login_hint"))
                form.append("<input type=\"hidden\" name=\"").append(html(q.getKey())).append("\" value=\"")
                        .append(html(q.getValue())).append("\">");
        form.append("<input name=\"login_hint\" placeholder=\"Gmail 地址\"><button>允许</button>"
                + "<button name=\"deny\" value=\"1\">拒绝</button></form>");
        return page("登录 Google 账号", note + form);
    }

    /** Binds the Gmail address the code signs in to the account the state names. */
    Reply oauthCallback(Request r) {
        String address = codes.remove(r.param("code") == null ? "" : r.param("code"));
        String state = r.param("state") == null ? "" : r.param("state");
        int bar = state.lastIndexOf('|');
        Store.User user = bar < 0 ? null : store.authenticate(state.substring(0, bar), state.substring(bar + 1));
        if (address == null || user == null)
            return page("授权失败", "<p>授权失败，请重试</p>");
        Mailbox box = null;
        for (Mailbox m : mailboxesOf(user))
            if (m.address.equalsIgnoreCase(address))
                box = m;
        if (box == null) {
            box = new Mailbox(nextId++, user, address);
            mailboxes.add(box);
        }
        box.autoScan = 1;
        return page("授权成功", "<p>" + html(address) + "授权成功</p>");
    }

    static Reply page(String title, String body) {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + html(title)
                + "</title></head><body>" + body + "</body></html>";
        return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- mailbox scans ----

    /** A scan of one of the user's bound mailboxes, of the mails since fromdatetime (China time). */
    Reply startScan(Request r) {
        Store.User user = r.user(store);
        String address = r.param("email") == null ? "" : r.param("email").trim();
        Mailbox box = null;
        for (Mailbox m : mailboxesOf(user))
            if (m.address.equalsIgnoreCase(address))
                box = m;
        if (box == null)
            throw new Failure(400, "该邮箱尚未绑定");
        LocalDateTime from = null;
        if (r.param("fromdatetime") != null && !r.param("fromdatetime").isBlank()) {
            try {
                from = LocalDateTime.parse(r.param("fromdatetime").trim(), TIME);
            } catch (DateTimeParseException e) {
                throw new Failure(400, "fromdatetime 格式不正确");
            }
        }
        List<Mail> found = new ArrayList<>();
        for (Mail m : mails.getOrDefault(address.toLowerCase(), List.of()))
            if (from == null || m.date().isAfter(from))
                found.add(m);
        String id = store.token(20);
        scans.put(id, new Scan(box, found, LocalDateTime.now(Store.CHINA).withNano(0)));
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("task_id", id);
        j.put("result", true);
        return Reply.json(200, j);
    }

    /**
     * Reads the scan's next mail; a booking becomes an item of the user's default itinerary. The
     * last mail completes the scan (result true) and the mailbox's check time.
     */
    Reply scanStatus(Request r) {
        Scan scan = scans.get(r.param("task_id") == null ? "" : r.param("task_id"));
        if (scan == null)
            throw new Failure(404, "no such task");
        if (scan.next < scan.mails.size()) {
            Mail mail = scan.mails.get(scan.next++);
            Booking b = parse(mail.subject() + "\n" + mail.body(), mail.date().toLocalDate());
            if (b == null) {
                scan.fail++;
            } else {
                store.addTrip(scan.box.user, b.kind(), null, b.fields());
                scan.success++;
                String key = switch (b.kind()) {
                    case "flighttrip" -> "flightTrip";
                    case "traintrip" -> "trainTrip";
                    default -> "hotelStay";
                };
                scan.data.add(Map.of(key, b.summary()));
            }
        }
        boolean done = scan.next == scan.mails.size();
        if (done) {
            scan.box.lastCheck = scan.started;
            scan.box.success = 1;
        }
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("result", done ? Boolean.TRUE : null);
        j.put("status", done ? "完成" : "正在检查");
        j.put("success", scan.success);
        j.put("fail", scan.fail);
        j.put("count", scan.mails.size());
        j.put("data", scan.data);
        return Reply.json(200, j);
    }

    // ---- booking SMS ----

    /**
     * One booking SMS into an item: of the itinerary given, else of a new itinerary for the trip.
     * A train whose arrival the text does not name comes back with its stops to choose from.
     */
    Reply processSms(Request r) {
        Store.User user = r.user(store);
        String content = r.param("content") == null ? "" : r.param("content");
        Map<String, Object> j = new LinkedHashMap<>();
        Booking b = parse(content, referenceDate(content));
        if (b == null) {
            j.put("result", false);
            j.put("message", "没有在短信中找到机票、火车票或酒店订单");
            return Reply.json(200, j);
        }
        Store.Itinerary it = null;
        if (r.param("itinerary") != null && r.param("itinerary").trim().matches("\\d+"))
            it = store.itinerary(Integer.parseInt(r.param("itinerary").trim()));
        if (it == null || !it.visibleTo(user)) {
            Store.City city = b.destination() == null ? null : cityIn(b.destination());
            it = store.addItinerary(user, city == null ? b.summary() : "前往 " + city.name(), city);
            it.startDate = b.start();
            it.endDate = b.end();
        }
        Store.Trip trip = store.addTrip(user, b.kind(), it.resourceUri(), b.fields());
        j.put("result", true);
        j.put("message", "已导入" + label(b.kind()) + " " + b.summary());
        j.put("itinerary", it.id);
        if (b.kind().equals("traintrip")) {
            String train = (String) b.fields().get("train_number");
            String depart = (String) b.fields().get("depart_station");
            j.put("traintrip", trip.id);
            j.put("train_number", train);
            j.put("depart_station", depart);
            List<Object> stations = new ArrayList<>();
            if (b.destination() == null && timetable.containsKey(train)) {
                List<Stop> stops = timetable.get(train);
                for (int i = 0; i < stops.size(); i++) {
                    Store.City city = cityNamed(cityOf.getOrDefault(stops.get(i).station(), stops.get(i).station()));
                    Map<String, Object> s = new LinkedHashMap<>();
                    s.put("city_id", city.id());
                    s.put("city_name", city.name());
                    s.put("station_name", stops.get(i).station());
                    s.put("train_id", String.valueOf(i + 1));
                    stations.add(s);
                }
            }
            j.put("trainstation", stations);
        }
        return Reply.json(200, j);
    }

    static String label(String kind) {
        return switch (kind) {
            case "flighttrip" -> "航班";
            case "traintrip" -> "火车";
            default -> "酒店";
        };
    }

    /**
     * The day an SMS was received, from the "<sender> yyyy-MM-dd HH:mm" line the bulk scan adds
     * below the text, else today (China time).
     */
    static LocalDate referenceDate(String content) {
        Matcher m = Pattern.compile("(\\d{4}-\\d{2}-\\d{2}) \\d{2}:\\d{2}\\s*$").matcher(content);
        return m.find() ? LocalDate.parse(m.group(1)) : LocalDate.now(Store.CHINA);
    }

    // ---- reading booking texts ----

    static final String DATE = "(?:(\\d{4})年|(\\d{4})[-/])?(\\d{1,2})[月/-](\\d{1,2})日?";
    static final String CLOCK = "(\\d{1,2}:\\d{2})";
    static final String PLACE = "([\\u4e00-\\u9fa5A-Za-z]+?)";
    static final Pattern FLIGHT = Pattern.compile(DATE + "\\s*([A-Z0-9]{2}\\d{3,4})\\s*航班[，,\\s]*"
            + PLACE + "(?:T(\\d))?\\s*" + CLOCK + "\\s*起飞[，,\\s]*" + PLACE + "(?:T(\\d))?\\s*" + CLOCK + "\\s*(?:到达|抵达)");
    static final Pattern TRAIN = Pattern.compile("(?:([\\u4e00-\\u9fa5·]{2,6})您?已购)?\\s*" + DATE
            + "\\s*([GDCZTKYLS]?\\d{1,4})次\\s*(?:(\\d{1,2})车\\s*(\\w+?)号)?\\s*" + PLACE + "站?\\s*" + CLOCK + "\\s*开"
            + "(?:[，,\\s]*(?:到达|到|至)\\s*([\\u4e00-\\u9fa5]+?)(?:站|(?=[，,。\\s\\d]|$))\\s*(?:" + CLOCK + ")?)?");
    static final Pattern HOTEL = Pattern.compile("预订了?\\s*([^，,。\\s]+?)[，,]\\s*(?:([\\u4e00-\\u9fa5]+房)\\s*)?(\\d+)间[，,]?"
            + "\\s*入住(?:日期)?[:：]?\\s*" + DATE + "[，,]?\\s*(?:离店|退房)(?:日期)?[:：]?\\s*" + DATE);
    static final Pattern PASSENGER = Pattern.compile("乘机人[:：]?\\s*([\\u4e00-\\u9fa5A-Za-z/·]+)");
    static final Pattern RESERVATION = Pattern.compile("订单号?[:：]?\\s*([A-Z]{0,2}\\d{5,})");

    /** The flight, train or hotel stay the text books, or null; reference places dates without a year. */
    Booking parse(String text, LocalDate reference) {
        Matcher m;
        Map<String, Object> f = new LinkedHashMap<>();
        Matcher res = RESERVATION.matcher(text);
        String reservation = res.find() ? res.group(1) : "";
        if ((m = FLIGHT.matcher(text)).find()) {
            LocalDate day = date(m, 1, reference);
            LocalDateTime depart = day.atTime(clock(m.group(8)));
            LocalDateTime arrive = day.atTime(clock(m.group(11)));
            if (arrive.isBefore(depart))
                arrive = arrive.plusDays(1);
            Matcher p = PASSENGER.matcher(text);
            f.put("flight_number", m.group(5));
            f.put("depart_airport", m.group(6));
            f.put("arrival_airport", m.group(9));
            f.put("depart_terminal", m.group(7) == null ? "" : m.group(7));
            f.put("arrival_terminal", m.group(10) == null ? "" : m.group(10));
            f.put("depart_time", depart.format(TIME));
            f.put("arrival_time", arrive.format(TIME));
            f.put("passenger", p.find() ? p.group(1) : "");
            f.put("reservation", reservation);
            return new Booking("flighttrip", f, m.group(5) + " " + shortAirport(m.group(6)) + "-" + shortAirport(m.group(9)),
                    m.group(9), depart.toLocalDate(), arrive.toLocalDate());
        }
        if ((m = TRAIN.matcher(text)).find()) {
            LocalDate day = date(m, 2, reference);
            LocalDateTime depart = day.atTime(clock(m.group(10)));
            f.put("train_number", m.group(6));
            f.put("depart_station", m.group(9));
            f.put("depart_time", depart.format(TIME));
            LocalDate end = day;
            if (m.group(11) != null) {
                f.put("arrival_station", m.group(11));
                if (m.group(12) != null) {
                    LocalDateTime arrive = day.atTime(clock(m.group(12)));
                    if (arrive.isBefore(depart))
                        arrive = arrive.plusDays(1);
                    f.put("arrival_time", arrive.format(TIME));
                    end = arrive.toLocalDate();
                }
            }
            Map<String, Object> passenger = new LinkedHashMap<>();
            passenger.put("name", m.group(1) == null ? "" : m.group(1));
            passenger.put("car_number", m.group(7) == null ? "" : m.group(7));
            passenger.put("seat_number", m.group(8) == null ? "" : m.group(8));
            passenger.put("seat_type", "");
            f.put("passenger", m.group(1) == null && m.group(7) == null ? new ArrayList<>() : List.of(passenger));
            f.put("reservation", reservation);
            return new Booking("traintrip", f, m.group(6) + " " + m.group(9) + (m.group(11) == null ? "" : "-" + m.group(11)),
                    m.group(11), day, end);
        }
        if ((m = HOTEL.matcher(text)).find()) {
            LocalDate in = date(m, 4, reference);
            LocalDate out = date(m, 8, in);
            if (!out.isAfter(in))
                return null;
            f.put("hotel_name", m.group(1));
            f.put("room_type", m.group(2) == null ? "" : m.group(2));
            f.put("number_of_rooms", Integer.parseInt(m.group(3)));
            f.put("checkin_date", in.toString());
            f.put("checkout_date", out.toString());
            f.put("reservation", reservation);
            return new Booking("hotelstay", f, m.group(1) + " " + in.format(DateTimeFormatter.ofPattern("M月d日"))
                    + "-" + out.format(DateTimeFormatter.ofPattern("M月d日")), m.group(1), in, out);
        }
        return null;
    }

    /**
     * The DATE groups from group first on: with a year as written, else the first such day not
     * more than half a year before reference.
     */
    static LocalDate date(Matcher m, int first, LocalDate reference) {
        String year = m.group(first) != null ? m.group(first) : m.group(first + 1);
        int month = Integer.parseInt(m.group(first + 2));
        int day = Integer.parseInt(m.group(first + 3));
        if (year != null)
            return LocalDate.of(Integer.parseInt(year), month, day);
        LocalDate d = LocalDate.of(reference.getYear() - 1, month, day);
        while (d.isBefore(reference.minusDays(183)))
            d = d.plusYears(1);
        return d;
    }

    static LocalTime clock(String hhmm) {
        return LocalTime.parse(hhmm.length() == 4 ? "0" + hhmm : hhmm);
    }

    static String shortAirport(String name) {
        return name.replaceAll("(国际)?机场$", "");
    }

    // ---- cities and timetables ----

    /**
     * The city of a station or airport of that name, else the city name the place starts with (or
     * else holds), among the store's and the tables'.
     */
    Store.City cityIn(String place) {
        if (cityOf.containsKey(place))
            return cityNamed(cityOf.get(place));
        List<String> names = new ArrayList<>(cityOf.values());
        for (Store.City c : store.cities.values())
            if (c.id() != 1)
                names.add(c.name());
        String best = null;
        for (String n : names)
            if (place.startsWith(n) && (best == null || n.length() > best.length()))
                best = n;
        for (String n : names)
            if (best == null && place.contains(n))
                best = n;
        return best == null ? null : cityNamed(best);
    }

    /** The store's city of that name, added when it has none. */
    Store.City cityNamed(String name) {
        Store.City city = RefData.cityNamed(store, name);
        if (city == null) {
            city = new Store.City(RefData.freeCityId(store), name, true);
            store.addCity(city);
        }
        return city;
    }

    /** A trip hook: a timetabled train given its arrival station but no time gets the time. */
    void completeTrain(Store s, Store.Trip t) {
        if (!t.kind.equals("traintrip") || t.fields.get("arrival_time") != null
                || !(t.fields.get("depart_time") instanceof String departTime) || !Trips.TIME.matcher(departTime).matches())
            return;
        Object arrival = t.fields.get("arrival_station");
        Object depart = t.fields.get("depart_station");
        String to = arrival instanceof Map<?, ?> a ? String.valueOf(a.get("name")) : arrival instanceof String a ? a : "";
        String from = depart instanceof Map<?, ?> d ? String.valueOf(d.get("name")) : depart instanceof String d ? d : "";
        Stop first = null;
        for (Stop stop : timetable.getOrDefault(t.text("train_number"), List.of())) {
            if (stop.station().equals(from.trim()))
                first = stop;
            else if (first != null && stop.station().equals(to.trim())) {
                LocalDateTime leaves = LocalDateTime.parse(departTime, TIME);
                LocalDateTime arrives = leaves.toLocalDate().plusDays(stop.day() - first.day()).atTime(clock(stop.arrives()));
                t.fields.put("arrival_time", arrives.format(TIME));
                return;
            }
        }
    }

    // ---- the store's files ----

    /** The mails of an mbox file: each starts with a "From " line, then headers, a blank line, the body. */
    static List<Mail> readMbox(Path file) throws IOException {
        List<Mail> list = new ArrayList<>();
        String text = Files.readString(file, StandardCharsets.UTF_8);
        for (String raw : text.split("(?m)^From .*\\R")) {
            if (raw.isBlank())
                continue;
            String[] parts = raw.split("\\R\\R", 2);
            String subject = "";
            LocalDateTime date = null;
            for (String header : parts[0].split("\\R")) {
                if (header.startsWith("Subject:"))
                    subject = header.substring(8).trim();
                else if (header.startsWith("Date:"))
                    date = ZonedDateTime.parse(header.substring(5).trim(), DateTimeFormatter.RFC_1123_DATE_TIME)
                            .withZoneSameInstant(Store.CHINA).toLocalDateTime();
            }
            list.add(new Mail(date, subject, parts.length > 1 ? parts[1].trim() : ""));
        }
        return list;
    }
}
