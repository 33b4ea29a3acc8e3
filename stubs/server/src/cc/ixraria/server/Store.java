/*
 * Replacement backend: a stand-in for the app's server, which cannot be had.
 * The backend's state, in memory: accounts with hashed passwords and api keys, itineraries with
 * their trips, cities, hotels, messages and invitations, sent verification codes and the SMS
 * outbox. Handlers run one at a time under this object's lock (Server.dispatch); a test reading
 * state from another thread should synchronize on it too.
 */
package cc.ixraria.server;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public final class Store {
    /** Dates the app shows are China time. */
    public static final ZoneOffset CHINA = ZoneOffset.ofHours(8);
    /** Guest accounts (the app's guest login and Weibo registrations) end in this domain. */
    public static final String GUEST_DOMAIN = "@guest.travel.example";
    public static final String DEFAULT_DESCRIPTION = "我的行程";
    /** Child arrays every itinerary carries, in the order they are written. */
    public static final String[] TRIP_KINDS =
            {"flighttrip", "traintrip", "hotelstay", "carrental", "customactivity", "traffic"};
    /** A verification code is valid as long as the app looks back for its SMS. */
    public static final long CODE_LIFETIME_MS = 10 * 60 * 1000;
    public static final long CODE_RESEND_MS = 60 * 1000;
    /** Wrong guesses after which a code is void. */
    public static final int CODE_TRIES = 5;

    public static final class User {
        public final int id;
        public String username;
        String salt;
        String passwordHash;
        public final String apiKey;
        public String nickname;
        public String avatar;
        public final String forwardAddr;
        public int flightNotifyTime = 120;
        public int trainNotifyTime = 120;
        public boolean mobileNotify;
        public String phone;
        public String weiboUid;
        public String weiboToken;
        public final Set<String> devices = new LinkedHashSet<>();

        User(int id, String username, String apiKey, String forwardAddr) {
            this.id = id;
            this.username = username;
            this.apiKey = apiKey;
            this.forwardAddr = forwardAddr;
        }

        public boolean isGuest() {
            return username.endsWith(GUEST_DOMAIN) && weiboUid == null;
        }

        public String resourceUri() {
            return "/useraccount/api/useraccount_api/userprofile/" + id + "/";
        }

        /** The owner's name as itineraries show it. */
        public String displayName() {
            return nickname != null && !nickname.isEmpty() ? nickname : username;
        }
    }

    public record City(int id, String name, boolean china) {
        public String resourceUri() {
            return "/info/api/place_api/city/" + id + "/";
        }
    }

    /**
     * A sub-trip of an itinerary (one of TRIP_KINDS). It holds the fields as posted (merged by each
     * PUT; strings such as "name(PEK)" or "/info/api/place_api/hotel/3/" already turned into the
     * nested objects the app reads, by the trip hooks and then Trips.normalize) beside the server's
     * own: id, resource_uri, itinerary, invite_token, shorturl, travellers.
     */
    public static final class Trip {
        public final String kind;
        public final int id;
        public final User owner;
        public Itinerary itinerary;
        public final Map<String, Object> fields = new LinkedHashMap<>();
        public final String inviteToken;
        public final String shorturl;
        public final Set<User> travellers = new LinkedHashSet<>();

        Trip(String kind, int id, User owner, String inviteToken, String shorturl) {
            this.kind = kind;
            this.id = id;
            this.owner = owner;
            this.inviteToken = inviteToken;
            this.shorturl = shorturl;
        }

        public String resourceUri() {
            return "/trip/api/trip_api/" + kind + "/" + id + "/";
        }

        public boolean visibleTo(User user) {
            return itinerary.visibleTo(user) || travellers.contains(user);
        }

        /** A field as text, "" when absent or null. */
        public String text(String key) {
            Object v = fields.get(key);
            return v == null ? "" : String.valueOf(v);
        }

        /** The JSON of the app's Itinerary.<Kind> class. */
        public Map<String, Object> toJson() {
            return Trips.tripJson(this);
        }
    }

    /**
     * Rewrites a trip's fields before it is stored, after a create and after each PUT merge, e.g. to
     * turn a posted airport string into the nested airport object from reference data. Hooks run
     * in the order added; whatever is still a plain string afterwards gets Trips.normalize's default.
     */
    public interface TripHook {
        void apply(Store store, Trip trip);
    }

    /** An invitation to an itinerary (trip == null) or to one trip; status "P" pending, "A" accepted. */
    public static final class Invitation {
        public final int id;
        public final User from;
        public final User to;
        public final Itinerary itinerary;
        public final Trip trip;
        public String status = "P";

        Invitation(int id, User from, User to, Itinerary itinerary, Trip trip) {
            this.id = id;
            this.from = from;
            this.to = to;
            this.itinerary = itinerary;
            this.trip = trip;
        }

        public String resourceUri() {
            return "/trip/api/trip_api/invitation/" + id + "/";
        }
    }

    /** A message in a user's message box, with the invitation it announces (or null). */
    public record Message(int id, User to, String content, long created, Invitation invitation) {
        public String resourceUri() {
            return "/trip/api/trip_api/message/" + id + "/";
        }
    }

    public static final class Itinerary {
        public final int id;
        public final User owner;
        public String description;
        public City destCity;
        public LocalDate startDate;
        public LocalDate endDate;
        /** The owner's default ("inbox") itinerary; each user has exactly one. */
        public final boolean isDefault;
        public final String inviteToken;
        public final String shorturl;
        public final Set<User> travellers = new LinkedHashSet<>();
        public final Map<String, List<Trip>> trips = new LinkedHashMap<>();

        Itinerary(int id, User owner, boolean isDefault, String inviteToken, String shorturl) {
            this.id = id;
            this.owner = owner;
            this.isDefault = isDefault;
            this.inviteToken = inviteToken;
            this.shorturl = shorturl;
            for (String kind : TRIP_KINDS)
                trips.put(kind, new ArrayList<>());
        }

        public String resourceUri() {
            return "/trip/api/trip_api/itinerary/" + id + "/";
        }

        public boolean visibleTo(User user) {
            return owner == user || travellers.contains(user);
        }
    }

    /** One text message "sent" to a phone; there is no SMS gateway, so it stays here. */
    public record Sms(String phone, String body, long date) {
    }

    static final class Code {
        final String code;
        final String purpose;
        final long sent;
        int wrongTries;

        Code(String code, String purpose, long sent) {
            this.code = code;
            this.purpose = purpose;
            this.sent = sent;
        }
    }

    final SecureRandom random = new SecureRandom();
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<Integer, Itinerary> itineraries = new LinkedHashMap<>();
    final Map<Integer, City> cities = new HashMap<>();
    final Map<String, Code> codes = new HashMap<>();
    final List<Sms> outbox = new ArrayList<>();
    final Set<String> shorturls = new LinkedHashSet<>();
    final Map<String, Trip> trips = new LinkedHashMap<>();
    final Map<Integer, Map<String, Object>> hotels = new LinkedHashMap<>();
    final List<Message> messages = new ArrayList<>();
    final Map<Integer, Invitation> invitations = new LinkedHashMap<>();
    /** See TripHook; API files add theirs in addRoutes. */
    public final List<TripHook> tripHooks = new ArrayList<>();
    /**
     * Where the server writes what it would send (e.g. mailed exports): the system property
     * ixraria.data, else target/server-data.
     */
    public final Path dataDir = Paths.get(System.getProperty("ixraria.data", "target/server-data"));
    private int nextUserId = 1;
    private int nextItineraryId = 1;
    private int nextTripId = 1;
    private int nextHotelId = 1;
    private int nextMessageId = 1;
    private int nextInvitationId = 1;

    Store() {
        // City 1 is "unknown": the app derives such an itinerary's dates from its trips.
        addCity(new City(1, "未知", true));
    }

    void addCity(City city) {
        cities.put(city.id(), city);
    }

    public synchronized City city(int id) {
        return cities.get(id);
    }

    // ---- accounts ----

    public synchronized User findUser(String username) {
        if (username == null)
            return null;
        String key = username.trim().toLowerCase(Locale.ROOT);
        for (User u : users.values())
            if (u.username.toLowerCase(Locale.ROOT).equals(key))
                return u;
        return null;
    }

    public synchronized User findUserByPhone(String phone) {
        for (User u : users.values())
            if (phone.equals(u.phone) || phone.equals(u.username))
                return u;
        return null;
    }

    public synchronized User findWeiboUser(String uid) {
        for (User u : users.values())
            if (uid.equals(u.weiboUid))
                return u;
        return null;
    }

    /**
     * The user with that name and key, or null. Callers often send the username unencoded, so a
     * '+' in it arrives as a space; that spelling is tried as well.
     */
    public synchronized User authenticate(String username, String apiKey) {
        if (username == null || apiKey == null)
            return null;
        for (String name : new String[]{username, username.replace(' ', '+')}) {
            User u = findUser(name);
            if (u != null && MessageDigest.isEqual(
                    u.apiKey.getBytes(StandardCharsets.UTF_8), apiKey.trim().getBytes(StandardCharsets.UTF_8)))
                return u;
        }
        return null;
    }

    /**
     * A new account with its api key, forward address and default itinerary. A null password
     * (Weibo accounts) leaves it without one, so password login fails for it.
     */
    public synchronized User createUser(String username, String password) {
        int id = nextUserId++;
        User u = new User(id, username, hex(20), "u" + id + "." + hex(4) + "@inbox.ixraria.cc");
        if (password != null)
            setPassword(u, password);
        users.put(id, u);
        createItinerary(u, DEFAULT_DESCRIPTION, cities.get(1), true);
        return u;
    }

    void setPassword(User u, String password) {
        u.salt = hex(8);
        u.passwordHash = hash(password, u.salt);
    }

    boolean checkPassword(User u, String password) {
        return u.passwordHash != null && MessageDigest.isEqual(
                u.passwordHash.getBytes(StandardCharsets.UTF_8),
                hash(password, u.salt).getBytes(StandardCharsets.UTF_8));
    }

    private static String hash(String password, String salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), 1000, 256);
            return HexFormat.of().formatHex(
                    SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- itineraries ----

    synchronized Itinerary createItinerary(User owner, String description, City city, boolean isDefault) {
        String shorturl;
        do {
            shorturl = token(6);
        } while (!shorturls.add(shorturl));
        Itinerary it = new Itinerary(nextItineraryId++, owner, isDefault, hex(16), shorturl);
        it.description = description;
        it.destCity = city;
        it.startDate = it.endDate = LocalDate.now(CHINA);
        itineraries.put(it.id, it);
        return it;
    }

    /** Every itinerary the user owns or travels in, oldest first. */
    public synchronized List<Itinerary> itinerariesOf(User user) {
        List<Itinerary> list = new ArrayList<>();
        for (Itinerary it : itineraries.values())
            if (it.visibleTo(user))
                list.add(it);
        return list;
    }

    public synchronized Itinerary itinerary(int id) {
        return itineraries.get(id);
    }

    public synchronized Itinerary defaultItinerary(User user) {
        for (Itinerary it : itineraries.values())
            if (it.owner == user && it.isDefault)
                return it;
        return null;
    }

    /** The itinerary a resource URI such as "/trip/api/trip_api/itinerary/42/" names, or null. */
    public synchronized Itinerary itinerary(String resourceUri) {
        Integer id = idIn(resourceUri, "/trip/api/trip_api/itinerary/");
        return id == null ? null : itineraries.get(id);
    }

    /** The city a URI such as "/info/api/place_api/city/7/" (or a bare id) names, or null. */
    public synchronized City city(String resourceUri) {
        Integer id = idIn(resourceUri, "/info/api/place_api/city/");
        return id == null ? null : cities.get(id);
    }

    /** A new itinerary of the owner (never the default one). */
    public synchronized Itinerary addItinerary(User owner, String description, City city) {
        return createItinerary(owner, description, city == null ? cities.get(1) : city, false);
    }

    /** Removes the itinerary with its trips and the invitations to them. */
    public synchronized void deleteItinerary(Itinerary it) {
        for (List<Trip> list : it.trips.values())
            for (Trip t : new ArrayList<>(list))
                deleteTrip(t);
        itineraries.remove(it.id);
        invitations.values().removeIf(inv -> inv.itinerary == it);
    }

    // ---- trips ----

    /**
     * A new trip of the kind, by the user, in the itinerary the URI names if the user may see it,
     * else in the user's default itinerary. fields are the posted ones (not kept by reference);
     * notify_time defaults to the profile's lead time for flights and trains, else 0.
     */
    public synchronized Trip addTrip(User user, String kind, String itineraryUri, Map<String, Object> fields) {
        if (!List.of(TRIP_KINDS).contains(kind))
            throw new IllegalArgumentException("no trip kind " + kind);
        Itinerary it = itinerary(itineraryUri);
        if (it == null || !it.visibleTo(user))
            it = defaultItinerary(user);
        String shorturl;
        do {
            shorturl = token(6);
        } while (!shorturls.add(shorturl));
        Trip t = new Trip(kind, nextTripId++, user, hex(16), shorturl);
        t.fields.put("description", "");
        t.fields.put("notify_time", kind.equals("flighttrip") ? user.flightNotifyTime
                : kind.equals("traintrip") ? user.trainNotifyTime : 0);
        t.fields.putAll(fields);
        for (String computed : new String[]{"itinerary", "id", "resource_uri", "invite_token", "shorturl", "travellers"})
            t.fields.remove(computed);
        t.itinerary = it;
        normalize(t); // may refuse the fields (Server.Failure 400) before anything is stored
        it.trips.get(kind).add(t);
        trips.put(t.resourceUri(), t);
        return t;
    }

    /**
     * Merges fields into the trip (a PUT; refused fields leave it unchanged); an "itinerary" the
     * user may see moves it there.
     */
    public synchronized void updateTrip(User user, Trip t, Map<String, Object> fields) {
        Map<String, Object> merged = new LinkedHashMap<>(fields);
        Object uri = merged.remove("itinerary");
        for (String computed : new String[]{"id", "resource_uri", "invite_token", "shorturl", "travellers"})
            merged.remove(computed);
        Map<String, Object> before = new LinkedHashMap<>(t.fields);
        t.fields.putAll(merged);
        try {
            normalize(t);
        } catch (RuntimeException e) {
            t.fields.clear();
            t.fields.putAll(before);
            throw e;
        }
        Itinerary target = uri instanceof String s ? itinerary(s) : null;
        if (target != null && target.visibleTo(user))
            moveTrip(t, target);
    }

    private void normalize(Trip t) {
        for (TripHook hook : tripHooks)
            hook.apply(this, t);
        Trips.normalize(this, t);
    }

    public synchronized void moveTrip(Trip t, Itinerary target) {
        t.itinerary.trips.get(t.kind).remove(t);
        t.itinerary = target;
        target.trips.get(t.kind).add(t);
    }

    public synchronized void deleteTrip(Trip t) {
        t.itinerary.trips.get(t.kind).remove(t);
        trips.remove(t.resourceUri());
        invitations.values().removeIf(inv -> inv.trip == t);
    }

    /** The trip a resource URI such as "/trip/api/trip_api/flighttrip/3/" names, or null. */
    public synchronized Trip trip(String resourceUri) {
        if (resourceUri == null)
            return null;
        String uri = resourceUri.endsWith("/") ? resourceUri : resourceUri + "/";
        return trips.get(uri);
    }

    public synchronized Trip trip(String kind, int id) {
        return trips.get("/trip/api/trip_api/" + kind + "/" + id + "/");
    }

    /** Every trip the user sees: those of the user's itineraries and those the user travels in. */
    public synchronized List<Trip> tripsOf(User user) {
        List<Trip> list = new ArrayList<>();
        for (Trip t : trips.values())
            if (t.visibleTo(user))
                list.add(t);
        return list;
    }

    /** The trips the user travels in without seeing their itinerary (invited to the trip alone). */
    public synchronized List<Trip> invitedTrips(User user) {
        List<Trip> list = new ArrayList<>();
        for (Trip t : trips.values())
            if (t.travellers.contains(user) && !t.itinerary.visibleTo(user))
                list.add(t);
        return list;
    }

    // ---- hotels (for hotel stays: "/info/api/place_api/hotel/<id>/") ----

    /**
     * Adds a hotel (keys hotel_name, hotel_addr, hotel_phone, hotel_lat, hotel_lng, any others kept)
     * and gives it its id, which is returned.
     */
    public synchronized int addHotel(Map<String, Object> hotel) {
        int id = nextHotelId++;
        Map<String, Object> h = new LinkedHashMap<>();
        h.put("id", id);
        h.putAll(hotel);
        h.put("id", id);
        hotels.put(id, h);
        return id;
    }

    /** The hotel a URI "/info/api/place_api/hotel/<id>/" (or a bare id) names, or null. */
    public synchronized Map<String, Object> hotel(String resourceUri) {
        Integer id = idIn(resourceUri, "/info/api/place_api/hotel/");
        return id == null ? null : hotels.get(id);
    }

    public synchronized List<Map<String, Object>> hotels() {
        return new ArrayList<>(hotels.values());
    }

    // ---- messages and invitations ----

    public synchronized Message addMessage(User to, String content, Invitation invitation) {
        Message m = new Message(nextMessageId++, to, content, System.currentTimeMillis(), invitation);
        messages.add(m);
        return m;
    }

    /** The user's messages, newest first. */
    public synchronized List<Message> messagesOf(User user) {
        List<Message> list = new ArrayList<>();
        for (int i = messages.size() - 1; i >= 0; i--)
            if (messages.get(i).to() == user)
                list.add(messages.get(i));
        return list;
    }

    /**
     * Invites a user to an itinerary (trip null) or to a trip, and tells the invitee with a message.
     * A pending invitation of the same kind is reused.
     */
    public synchronized Invitation invite(User from, User to, Itinerary itinerary, Trip trip) {
        for (Invitation inv : invitations.values())
            if (inv.to == to && inv.itinerary == itinerary && inv.trip == trip && inv.status.equals("P"))
                return inv;
        Invitation inv = new Invitation(nextInvitationId++, from, to, itinerary, trip);
        invitations.put(inv.id, inv);
        String what = trip == null ? "行程“" + itinerary.description + "”"
                : "行程“" + itinerary.description + "”中的一项安排";
        addMessage(to, from.displayName() + " 邀请您加入" + what, inv);
        return inv;
    }

    public synchronized Invitation invitation(int id) {
        return invitations.get(id);
    }

    /** Accepts: the invitee becomes a traveller of the itinerary or trip; its owner is told. */
    public synchronized void accept(Invitation inv) {
        if (inv.status.equals("A"))
            return;
        inv.status = "A";
        if (inv.trip != null)
            inv.trip.travellers.add(inv.to);
        else
            inv.itinerary.travellers.add(inv.to);
        addMessage(inv.from, inv.to.displayName() + " 接受了您的邀请", null);
    }

    /** The id after prefix in a resource URI ("/prefix/7/" or "7"), or null. */
    static Integer idIn(String uri, String prefix) {
        if (uri == null)
            return null;
        String s = uri.trim();
        int q = s.indexOf('?');
        if (q >= 0)
            s = s.substring(0, q);
        if (s.startsWith(prefix))
            s = s.substring(prefix.length());
        else if (s.contains("://") && s.contains(prefix))
            s = s.substring(s.indexOf(prefix) + prefix.length());
        if (s.endsWith("/"))
            s = s.substring(0, s.length() - 1);
        try {
            return Integer.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ---- verification codes and the SMS outbox ----

    /** Milliseconds until another code may be sent to the phone, 0 if it may be sent now. */
    synchronized long resendWait(String phone, long now) {
        Code c = codes.get(phone);
        return c == null ? 0 : Math.max(0, c.sent + CODE_RESEND_MS - now);
    }

    /** Makes a fresh 6-digit code for the phone and "sends" it as an SMS to the outbox. */
    synchronized String sendCode(String phone, String purpose, long now) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(phone, new Code(code, purpose, now));
        // One line, the app's prefix first, and no other digits: the app's read-back takes the
        // last run of six digits from a message starting with 【示例应用】.
        outbox.add(new Sms(phone, "【示例应用】您的验证码是" + code + "，请在十分钟内输入。", now));
        return code;
    }

    /**
     * True when code is the unexpired code last sent to phone. A matching code is used up, and so
     * is one that was guessed wrong CODE_TRIES times.
     */
    synchronized boolean useCode(String phone, String code, long now) {
        Code c = codes.get(phone);
        if (c == null || c.code.isEmpty() || now - c.sent > CODE_LIFETIME_MS)
            return false;
        if (code == null || !c.code.equals(code.trim())) {
            if (++c.wrongTries >= CODE_TRIES)
                codes.put(phone, new Code("", c.purpose, c.sent)); // keeps the resend wait
            return false;
        }
        codes.remove(phone);
        return true;
    }

    /** The messages sent to phone (every phone when null), newest first. */
    public synchronized List<Sms> sms(String phone) {
        List<Sms> list = new ArrayList<>();
        for (int i = outbox.size() - 1; i >= 0; i--)
            if (phone == null || outbox.get(i).phone().equals(phone))
                list.add(outbox.get(i));
        return list;
    }

    // ---- tokens ----

    String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    String token(int length) {
        String alphabet = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < length; i++)
            s.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return s.toString();
    }
}
