/*
 * Replacement backend: a stand-in for the app's server, which cannot be had.
 * Accounts: registration and login (answered in headers), Weibo login and registration, the user
 * profile, phone verification codes and push-device registration.
 *
 * Login and registration answer 200 with the headers
 *   Auth-Response: 0 ok | 1 wrong password | 2 user exists | 3 unknown user | 4 bad input | 5 wrong code
 *   API-Key, Username (only with 0).
 * The app reads only the headers; the body repeats the outcome as text.
 */
package cc.ixraria.server;

import cc.ixraria.server.Server.Failure;
import cc.ixraria.server.Server.Reply;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

final class Accounts {
    static final int OK = 0, WRONG_PASSWORD = 1, USER_EXISTS = 2, UNKNOWN_USER = 3, BAD_INPUT = 4, WRONG_CODE = 5;
    static final String[] OUTCOMES =
            {"ok", "wrong password", "user exists", "unknown user", "bad input", "wrong verification code"};
    /** A mainland mobile number. */
    static final Pattern PHONE = Pattern.compile("1\\d{10}");
    static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    static final int NICKNAME_MAX = 30;
    static final String PROFILE = "/useraccount/api/useraccount_api/userprofile/";

    private Accounts() {
    }

    static void addRoutes(Server server, Store store) {
        server.route("POST", "/useraccount/mobile_register/?", r -> register(r, store));
        server.route("POST", "/useraccount/mobile_login/?", r -> login(r, store));
        server.route("POST", "/useraccount/oauth/login/weibo/?", r -> weiboLogin(r, store));
        server.route("POST", "/useraccount/oauth/register/weibo/guest/?", r -> weiboRegister(r, store));
        server.route("GET", PROFILE + "?", r -> profileList(r, store));
        server.route("GET", PROFILE + "(\\d+)/?", r -> Reply.json(200, profileJson(ownProfile(r, store))));
        server.route("PUT", PROFILE + "(\\d+)/?", r -> updateProfile(r, store));
        server.route("GET", "/useraccount/send_mobile_code/?", r -> sendMobileCode(r, store));
        server.route("GET", "/notifications/android/deviceadd/?", r -> addDevice(r, store));
        server.route("GET", "/notifications/android/deviceremove/?", r -> removeDevice(r, store));
    }

    static Reply auth(int outcome, Store.User user) {
        Reply reply = Reply.text(200, OUTCOMES[outcome]).header("Auth-Response", String.valueOf(outcome));
        if (outcome == OK)
            reply.header("API-Key", user.apiKey).header("Username", user.username);
        return reply;
    }

    static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    /**
     * Form username, password; optionally phone and code (a code from send_mobile_code, checked
     * against phone, or against the username when it is a phone number; a verified phone is
     * bound to the account). A guest's own username and api_key in the query turn that guest
     * account into this registered one, keeping its itineraries.
     */
    static Reply register(Request r, Store store) {
        String username = r.form.get("username");
        String password = r.form.get("password");
        if (blank(username) || password == null || password.isEmpty())
            return auth(BAD_INPUT, null);
        username = username.trim();
        if (!EMAIL.matcher(username).matches() && !PHONE.matcher(username).matches())
            return auth(BAD_INPUT, null);

        String phone = !blank(r.param("phone")) ? r.param("phone").trim()
                : PHONE.matcher(username).matches() ? username : null;
        String code = r.param("code");
        boolean phoneVerified = false;
        if (!blank(code)) {
            if (phone == null || !store.useCode(phone, code, System.currentTimeMillis()))
                return auth(WRONG_CODE, null);
            phoneVerified = true;
        }

        Store.User guest = null;
        if (!blank(r.query.get("api_key"))) {
            guest = store.authenticate(r.query.get("username"), r.query.get("api_key"));
            if (guest == null || !guest.isGuest())
                return auth(BAD_INPUT, null);
        }
        Store.User existing = store.findUser(username);
        if (existing != null && existing != guest)
            return auth(USER_EXISTS, null);
        if (phoneVerified) {
            Store.User holder = store.findUserByPhone(phone);
            if (holder != null && holder != guest)
                return auth(USER_EXISTS, null);
        }

        Store.User user;
        if (guest != null) {
            user = guest;
            user.username = username;
            store.setPassword(user, password);
        } else {
            user = store.createUser(username, password);
        }
        if (phoneVerified)
            user.phone = phone;
        return auth(OK, user);
    }

    /** Form username (or a bound phone number) and password. */
    static Reply login(Request r, Store store) {
        String username = r.param("username");
        String password = r.param("password");
        if (blank(username) || password == null)
            return auth(BAD_INPUT, null);
        Store.User user = store.findUser(username.trim());
        if (user == null && PHONE.matcher(username.trim()).matches())
            user = store.findUserByPhone(username.trim());
        if (user == null)
            return auth(UNKNOWN_USER, null);
        if (!store.checkPassword(user, password))
            return auth(WRONG_PASSWORD, null);
        return auth(OK, user);
    }

    /** Form mobile=1, uid, token: logs in the account linked to that Weibo uid. */
    static Reply weiboLogin(Request r, Store store) {
        String uid = r.param("uid"), token = r.param("token");
        if (blank(uid) || blank(token))
            return auth(BAD_INPUT, null);
        Store.User user = store.findWeiboUser(uid.trim());
        if (user == null)
            return auth(UNKNOWN_USER, null);
        user.weiboToken = token;
        return auth(OK, user);
    }

    /**
     * Form mobile=1, uid, token: a new account linked to the Weibo uid, with a guest-domain
     * username and no password (the app marks such sessions oauth_login, so it does not treat them
     * as guests). The nickname stays empty: the app then pushes the Weibo screen name itself.
     */
    static Reply weiboRegister(Request r, Store store) {
        String uid = r.param("uid"), token = r.param("token");
        if (blank(uid) || blank(token))
            return auth(BAD_INPUT, null);
        uid = uid.trim();
        if (store.findWeiboUser(uid) != null)
            return auth(USER_EXISTS, null);
        String username = "weibo_" + uid.replaceAll("[^A-Za-z0-9_]", "_") + Store.GUEST_DOMAIN;
        if (store.findUser(username) != null)
            return auth(USER_EXISTS, null);
        Store.User user = store.createUser(username, null);
        user.weiboUid = uid;
        user.weiboToken = token;
        return auth(OK, user);
    }

    static Map<String, Object> profileJson(Store.User u) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("id", u.id);
        p.put("resource_uri", u.resourceUri());
        p.put("username", u.username);
        p.put("nickname", u.nickname);
        p.put("avatar", u.avatar);
        p.put("forward_addr", u.forwardAddr);
        p.put("flight_notify_time", u.flightNotifyTime);
        p.put("train_notify_time", u.trainNotifyTime);
        p.put("mobile_notify", u.mobileNotify);
        p.put("phone", u.phone);
        return p;
    }

    /** The list meta (limit, offset, total_count, ...) of a list that fits in one page. */
    static Map<String, Object> meta(int count) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("limit", Math.max(20, count));
        m.put("next", null);
        m.put("offset", 0);
        m.put("previous", null);
        m.put("total_count", count);
        return m;
    }

    /** The list holds only the caller's own profile. */
    static Reply profileList(Request r, Store store) {
        Store.User user = r.user(store);
        Map<String, Object> list = new LinkedHashMap<>();
        list.put("meta", meta(1));
        list.put("objects", List.of(profileJson(user)));
        return Reply.json(200, list);
    }

    static Store.User ownProfile(Request r, Store store) {
        Store.User user = r.user(store);
        if (r.intArg(1) != user.id)
            throw new Failure(404, "not found");
        return user;
    }

    /**
     * Partial update. Writable: nickname, flight_notify_time and train_notify_time (minutes),
     * mobile_notify (needs a phone), phone (with the code sent to it). Other keys are ignored.
     * Nothing changes unless every given field is valid.
     */
    static Reply updateProfile(Request r, Store store) {
        Store.User user = ownProfile(r, store);
        Map<String, Object> body = r.jsonObject();

        String nickname = user.nickname;
        if (body.containsKey("nickname")) {
            if (!(body.get("nickname") instanceof String s) || s.isBlank())
                throw new Failure(400, "昵称不能为空");
            if (s.trim().length() > NICKNAME_MAX)
                throw new Failure(400, "昵称不能超过" + NICKNAME_MAX + "个字");
            nickname = s.trim();
        }
        int flight = minutes(body, "flight_notify_time", user.flightNotifyTime);
        int train = minutes(body, "train_notify_time", user.trainNotifyTime);

        String phone = user.phone;
        if (body.containsKey("phone")) {
            if (!(body.get("phone") instanceof String p) || !PHONE.matcher(p.trim()).matches())
                throw new Failure(400, "手机号码格式不正确");
            p = p.trim();
            Store.User holder = store.findUserByPhone(p);
            if (holder != null && holder != user)
                throw new Failure(400, "该手机号已被其他账号使用");
            Object code = body.get("code");
            if (!p.equals(user.phone)
                    && !(code instanceof String c && store.useCode(p, c, System.currentTimeMillis())))
                throw new Failure(400, "验证码错误");
            phone = p;
        }

        boolean mobileNotify = user.mobileNotify;
        if (body.containsKey("mobile_notify")) {
            if (!(body.get("mobile_notify") instanceof Boolean b))
                throw new Failure(400, "mobile_notify must be true or false");
            boolean hasPhone = phone != null || PHONE.matcher(user.username).matches();
            if (b && !hasPhone)
                throw new Failure(400, "请先绑定手机号");
            mobileNotify = b;
        }

        user.nickname = nickname;
        user.flightNotifyTime = flight;
        user.trainNotifyTime = train;
        user.phone = phone;
        user.mobileNotify = mobileNotify;
        return Reply.json(200, profileJson(user));
    }

    /** A reminder lead time in minutes, 0 (off) to one day. */
    static int minutes(Map<String, Object> body, String key, int current) {
        if (!body.containsKey(key))
            return current;
        if (!(body.get(key) instanceof Long v) || v < 0 || v > 24 * 60)
            throw new Failure(400, key + " must be a number of minutes from 0 to 1440");
        return v.intValue();
    }

    /**
     * phone, code (the purpose the caller passes as its action). Answers 200 once a code is
     * "sent", 400 with a message for a bad number or a resend within a minute, and 451 (the app
     * then closes the screen) when a registration asks for a number that already has an account.
     */
    static Reply sendMobileCode(Request r, Store store) {
        String phone = r.param("phone") == null ? "" : r.param("phone").trim();
        String purpose = r.param("code") == null ? "" : r.param("code");
        if (!PHONE.matcher(phone).matches())
            return Reply.text(400, "手机号码格式不正确");
        if (purpose.toLowerCase().contains("register") && store.findUserByPhone(phone) != null)
            return Reply.text(451, "该手机号已注册，请直接登录");
        long now = System.currentTimeMillis();
        long wait = store.resendWait(phone, now);
        if (wait > 0)
            return Reply.text(400, "发送过于频繁，请" + ((wait + 999) / 1000) + "秒后再试");
        store.sendCode(phone, purpose, now);
        return Reply.text(200, "验证码已发送");
    }

    /** token = the device's push registration id; a device belongs to one account at a time. */
    static Reply addDevice(Request r, Store store) {
        Store.User user = r.user(store);
        String token = r.required("token").trim();
        for (Store.User other : store.users.values())
            other.devices.remove(token);
        user.devices.add(token);
        return Reply.text(200, "ok");
    }

    static Reply removeDevice(Request r, Store store) {
        r.user(store).devices.remove(r.required("token").trim());
        return Reply.text(200, "ok");
    }
}
