/*
 * Replacement backend: a stand-in for the app's server, which cannot be had.
 * The message box and invitations, over Store's messages (made by Store.invite, which the invite
 * endpoints call, and by Store.accept), and the feedback page the app opens in a web view.
 *
 *   GET /trip/api/trip_api/message/               the user's messages, newest first
 *   PUT /trip/api/trip_api/invitation/<id>/       {"status":"A"} accepts (204); only the invitee
 *   GET /trip/mobile_itinerary_message_digest/    {"total": number of the user's messages}
 *   GET|POST /trip/ios_report/                    the feedback form | stores the feedback
 */
package cc.ixraria.server;

import cc.ixraria.server.Server.Failure;
import cc.ixraria.server.Server.Reply;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Messages {
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(Store.CHINA);
    static final String INVITATION = "/trip/api/trip_api/invitation/";

    /** One filled-in feedback form. */
    record Feedback(String user, String version, String platform, String contact, String text) {
    }

    /** The feedback this server has received, oldest first. */
    final List<Feedback> feedback = new ArrayList<>();

    private Messages() {
    }

    static void addRoutes(Server server, Store store) {
        Messages messages = new Messages();
        server.route("GET", "/trip/api/trip_api/message/?", r -> messageList(r, store));
        server.route("PUT", INVITATION + "(\\d+)/?", r -> updateInvitation(r, store));
        server.route("GET", "/trip/mobile_itinerary_message_digest/?",
                r -> Reply.json(200, Map.of("total", store.messagesOf(r.user(store)).size())));
        server.route("GET", "/trip/ios_report/?", Messages::feedbackForm);
        server.route("POST", "/trip/ios_report/?", messages::receiveFeedback);
    }

    static Map<String, Object> messageJson(Store.Message m) {
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("id", m.id());
        j.put("resource_uri", m.resourceUri());
        j.put("content", m.content());
        j.put("create_time", TIME.format(Instant.ofEpochMilli(m.created())));
        Store.Invitation inv = m.invitation();
        if (inv == null) {
            j.put("invitation", null);
        } else {
            Map<String, Object> i = new LinkedHashMap<>();
            i.put("id", inv.id);
            i.put("resource_uri", inv.resourceUri());
            i.put("status", inv.status);
            Map<String, Object> sender = new LinkedHashMap<>();
            sender.put("username", inv.from.username);
            sender.put("nickname", inv.from.nickname);
            sender.put("avatar", inv.from.avatar == null ? "" : inv.from.avatar);
            i.put("sent_user", sender);
            i.put("itinerary", inv.itinerary.resourceUri());
            i.put("trip", inv.trip == null ? null : inv.trip.resourceUri());
            j.put("invitation", i);
        }
        return j;
    }

    static Reply messageList(Request r, Store store) {
        List<Object> objects = new ArrayList<>();
        for (Store.Message m : store.messagesOf(r.user(store)))
            objects.add(messageJson(m));
        Map<String, Object> list = new LinkedHashMap<>();
        list.put("meta", Accounts.meta(objects.size()));
        list.put("objects", objects);
        return Reply.json(200, list);
    }

    /**
     * Only "A" (accept) may be set, by the invitee alone; accepting makes the invitee a traveller
     * of the shared itinerary or trip. Accepting twice changes nothing more.
     */
    static Reply updateInvitation(Request r, Store store) {
        Store.User user = r.user(store);
        Store.Invitation inv = store.invitation(r.intArg(1));
        if (inv == null || inv.to != user)
            throw new Failure(404, "not found");
        if (!"A".equals(r.jsonObject().get("status")))
            throw new Failure(400, "status must be \"A\"");
        store.accept(inv);
        return Reply.empty(204);
    }

    static String html(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static Reply page(String title, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>" + title + "</title></head><body>" + body + "</body></html>";
        return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    /** The form keeps the query's user, version and platform in hidden fields. */
    static Reply feedbackForm(Request r) {
        StringBuilder hidden = new StringBuilder();
        for (String key : new String[]{"user", "version", "platform"})
            hidden.append("<input type=\"hidden\" name=\"").append(key).append("\" value=\"")
                    .append(html(r.param(key))).append("\">");
        return page("意见反馈", "<h1>意见反馈</h1><form method=\"post\">" + hidden
                + "<p><textarea name=\"text\" rows=\"6\" placeholder=\"请写下您的意见或建议\"></textarea></p>"
                + "<p><input name=\"contact\" placeholder=\"联系方式（选填）\"></p>"
                + "<p><button type=\"submit\">提交</button></p></form>");
    }

    Reply receiveFeedback(Request r) {
        String text = r.param("text");
        if (text == null || text.isBlank())
            return page("意见反馈", "<p>请填写反馈内容。</p><p><a href=\"javascript:history.back()\">返回</a></p>");
        Feedback received = new Feedback(
                r.param("user"), r.param("version"), r.param("platform"), r.param("contact"), text.trim());
        feedback.add(received);
        long fromUser = feedback.stream().filter(f -> String.valueOf(f.user()).equals(String.valueOf(received.user()))).count();
        return page("意见反馈", "<p>感谢您的反馈！这是您提交的第 " + fromUser + " 条意见。</p>");
    }
}
