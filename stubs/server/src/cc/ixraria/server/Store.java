/*
 * Replacement backend: a stand-in for the app's server, which cannot be had.
 * The backend's state, in memory: accounts with hashed passwords and api keys, itineraries, cities,
 * sent verification codes and the SMS outbox. Handlers run one at a time under this object's lock
 * (Server.dispatch); a test reading state from another thread should synchronize on it too.
 */
package cc.ixraria.server;

import java.nio.charset.StandardCharsets;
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

    /** A sub-trip of an itinerary (flight, train, hotel, ...); each kind renders its own JSON. */
    public interface Trip {
        int id();

        Map<String, Object> toJson();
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
    private int nextUserId = 1;
    private int nextItineraryId = 1;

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
