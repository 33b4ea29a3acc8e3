/*
 * Replacement backend: a stand-in for the app's server, which cannot be had.
 * What the itinerary page does to itineraries: bulk delete, moving trips, merging itineraries,
 * the e-mail export, and inviting people (the invitee gets a message with the invitation).
 *
 *   POST /trip/bulkdelete/               form list=<{"flighttrip":[ids],...,"itinerary":[ids]}>   200
 *   POST /trip/move_trip_to_itinerary/   form itinerary=<id>, list=<as above, no itineraries>     200
 *   POST /trip/mobile_merge_itinerary/   form itinerary_id, merged_itinerary_id=<id,id>,
 *                                        description, dest_city_id                               200
 *   POST /trip/itinerary_export/         form id, emails=<space-separated>, types=xls        200/400/404
 *   GET  /info/api/place_api/user/       the users one can invite {meta, objects:[{id, username, nickname}]}
 *   POST /trip/itinerary_invite/         form itinerary_id, invitee=<username>     {"status": "ok"}
 *   POST /trip/api/trip_api/invitation/  JSON {to_user: "/info/api/place_api/user/<id>/", trip: <uri>}  201
 *
 * There is no mail server: an export is written as a spreadsheet (SpreadsheetML, which Excel opens
 * as .xls) under <data folder>/exports/, and each "sent" mail is a line of exports/outbox.txt.
 */
package cc.ixraria.server;

import cc.ixraria.server.Server.Failure;
import cc.ixraria.server.Server.Reply;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ItineraryJobs {
    static final String USER = "/info/api/place_api/user/";
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
    /** Kind names as the export shows them. */
    static final Map<String, String> KIND_NAMES = Map.of("flighttrip", "航班", "traintrip", "火车",
            "hotelstay", "酒店", "carrental", "租车", "customactivity", "活动", "traffic", "交通");

    private ItineraryJobs() {
    }

    static void addRoutes(Server server, Store store) {
        server.route("POST", "/trip/bulkdelete/?", r -> bulkDelete(r, store));
        server.route("POST", "/trip/move_trip_to_itinerary/?", r -> move(r, store));
        server.route("POST", "/trip/mobile_merge_itinerary/?", r -> merge(r, store));
        server.route("POST", "/trip/itinerary_export/?", r -> export(r, store));
        server.route("GET", USER + "?", r -> inviteCandidates(r, store));
        server.route("POST", "/trip/itinerary_invite/?", r -> inviteToItinerary(r, store));
        server.route("POST", Trips.TRIP + "invitation/?", r -> inviteToTrip(r, store));
    }

    static Reply ok() {
        return Reply.json(200, Map.of("status", "ok"));
    }

    /** The trips the form's list names, by kind; each must exist and be the user's to change. */
    static List<Store.Trip> listedTrips(Map<String, Object> list, Store store, Store.User user) {
        List<Store.Trip> trips = new ArrayList<>();
        for (String kind : Store.TRIP_KINDS)
            for (int id : ids(list.get(kind))) {
                Store.Trip t = store.trip(kind, id);
                if (t == null || !t.visibleTo(user))
                    throw new Failure(404, kind + " " + id + " not found");
                trips.add(t);
            }
        return trips;
    }

    static Map<String, Object> listParam(Request r) {
        try {
            if (Json.parse(r.required("list")) instanceof Map<?, ?> m) {
                @SuppressWarnings("unchecked")
                Map<String, Object> list = (Map<String, Object>) m;
                return list;
            }
        } catch (IllegalArgumentException e) {
            // falls through to 400
        }
        throw new Failure(400, "list must be a JSON object");
    }

    static List<Integer> ids(Object value) {
        List<Integer> ids = new ArrayList<>();
        if (value == null)
            return ids;
        if (!(value instanceof List<?> list))
            throw new Failure(400, "ids must be an array");
        for (Object id : list) {
            if (!(id instanceof Long n))
                throw new Failure(400, "ids must be integers");
            ids.add(n.intValue());
        }
        return ids;
    }

    /**
     * Deletes the listed trips and itineraries. Ids already gone are skipped; an itinerary the user
     * only travels in is left, as a DELETE of it does. All are checked before anything goes.
     */
    static Reply bulkDelete(Request r, Store store) {
        Store.User user = r.user(store);
        Map<String, Object> list = listParam(r);
        List<Store.Trip> trips = new ArrayList<>();
        for (String kind : Store.TRIP_KINDS)
            for (int id : ids(list.get(kind))) {
                Store.Trip t = store.trip(kind, id);
                if (t != null && t.visibleTo(user))
                    trips.add(t);
            }
        List<Store.Itinerary> itineraries = new ArrayList<>();
        for (int id : ids(list.get("itinerary"))) {
            Store.Itinerary it = store.itinerary(id);
            if (it == null || !it.visibleTo(user))
                continue;
            if (it.owner == user && it.isDefault)
                throw new Failure(400, "the default itinerary cannot be deleted");
            itineraries.add(it);
        }
        for (Store.Trip t : trips) {
            if (t.itinerary.visibleTo(user))
                store.deleteTrip(t);
            else
                t.travellers.remove(user);
        }
        for (Store.Itinerary it : itineraries) {
            if (it.owner == user)
                store.deleteItinerary(it);
            else
                it.travellers.remove(user);
        }
        return ok();
    }

    /** Moves the listed trips into the target itinerary. */
    static Reply move(Request r, Store store) {
        Store.User user = r.user(store);
        Store.Itinerary target;
        try {
            target = store.itinerary(Integer.parseInt(r.required("itinerary").trim()));
        } catch (NumberFormatException e) {
            throw new Failure(400, "itinerary must be an id");
        }
        if (target == null || !target.visibleTo(user))
            throw new Failure(404, "itinerary not found");
        Map<String, Object> list = listParam(r);
        if (!ids(list.get("itinerary")).isEmpty())
            throw new Failure(400, "itineraries cannot be moved");
        List<Store.Trip> trips = listedTrips(list, store, user);
        for (Store.Trip t : trips)
            if (!t.itinerary.visibleTo(user))
                throw new Failure(403, "a trip one is only invited to stays in its itinerary");
        for (Store.Trip t : trips)
            store.moveTrip(t, target);
        return ok();
    }

    /**
     * Moves every trip and traveller of the merged itineraries into the target, deletes them, and
     * gives the target the description and city. The user must own them all; the default
     * itinerary can be a target but is never merged away.
     */
    static Reply merge(Request r, Store store) {
        Store.User user = r.user(store);
        Store.Itinerary target = ownItinerary(store, user, r.required("itinerary_id"));
        List<Store.Itinerary> merged = new ArrayList<>();
        for (String id : r.required("merged_itinerary_id").split(",")) {
            if (id.isBlank())
                continue;
            Store.Itinerary it = ownItinerary(store, user, id);
            if (it == target || it.isDefault)
                throw new Failure(400, "itinerary " + it.id + " cannot be merged away");
            if (!merged.contains(it))
                merged.add(it);
        }
        if (merged.isEmpty())
            throw new Failure(400, "nothing to merge");
        Store.City city = target.destCity;
        String cityId = r.param("dest_city_id");
        if (cityId != null && !cityId.isBlank()) {
            city = store.city(cityId.trim());
            if (city == null)
                throw new Failure(400, "no city " + cityId);
        }
        String description = r.param("description");
        for (Store.Itinerary it : merged) {
            for (List<Store.Trip> trips : it.trips.values())
                for (Store.Trip t : new ArrayList<>(trips))
                    store.moveTrip(t, target);
            target.travellers.addAll(it.travellers);
            if (it.startDate.isBefore(target.startDate))
                target.startDate = it.startDate;
            if (it.endDate.isAfter(target.endDate))
                target.endDate = it.endDate;
            store.deleteItinerary(it);
        }
        target.destCity = city;
        if (description != null && !description.isBlank())
            target.description = description.trim();
        return ok();
    }

    static Store.Itinerary ownItinerary(Store store, Store.User user, String id) {
        Store.Itinerary it;
        try {
            it = store.itinerary(Integer.parseInt(id.trim()));
        } catch (NumberFormatException e) {
            throw new Failure(400, "bad itinerary id " + id);
        }
        if (it == null || !it.visibleTo(user))
            throw new Failure(404, "itinerary " + id + " not found");
        if (it.owner != user)
            throw new Failure(403, "itinerary " + id + " is not yours");
        return it;
    }

    /**
     * "Mails" the itinerary as a spreadsheet to each address: writes the file and a line of the
     * outbox. 404 for an itinerary the user cannot see, 400 for bad addresses or another type.
     */
    static Reply export(Request r, Store store) {
        Store.User user = r.user(store);
        int id;
        try {
            id = Integer.parseInt(r.required("id").trim());
        } catch (NumberFormatException e) {
            throw new Failure(400, "id must be an itinerary id");
        }
        if (!"xls".equals(r.param("types")))
            throw new Failure(400, "types must be xls");
        Set<String> emails = new LinkedHashSet<>();
        for (String e : r.required("emails").trim().split("\\s+")) {
            if (!Accounts.EMAIL.matcher(e).matches())
                throw new Failure(400, "not an e-mail address: " + e);
            emails.add(e);
        }
        Store.Itinerary it = store.itinerary(id);
        if (it == null || !it.visibleTo(user))
            throw new Failure(404, "itinerary not found");
        try {
            Path dir = Files.createDirectories(store.dataDir.resolve("exports"));
            Path file = Files.createTempFile(dir, "itinerary-" + it.id + "-"
                    + LocalDateTime.now(Store.CHINA).format(STAMP) + "-", ".xls");
            Files.writeString(file, spreadsheet(it));
            String subject = "行程导出：" + it.description;
            Files.writeString(dir.resolve("outbox.txt"), Instant.now() + "\t" + user.username + "\t"
                            + String.join(" ", emails) + "\t" + subject + "\t" + file.getFileName() + "\n",
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return ok();
    }

    /** The itinerary as an Excel 2003 XML workbook: a title block, then one row per trip by time. */
    static String spreadsheet(Store.Itinerary it) {
        List<String[]> rows = new ArrayList<>();
        rows.add(new String[]{it.description});
        rows.add(new String[]{"目的地", it.destCity.name()});
        rows.add(new String[]{"日期", it.startDate.format(Trips.DATE) + " - " + it.endDate.format(Trips.DATE)});
        rows.add(new String[]{});
        rows.add(new String[]{"类型", "时间", "名称", "出发/地点", "到达", "备注"});
        List<String[]> trips = new ArrayList<>();
        for (List<Store.Trip> list : it.trips.values())
            for (Store.Trip t : list)
                trips.add(tripRow(t));
        trips.sort(Comparator.comparing(row -> row[1]));
        rows.addAll(trips);
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<?mso-application progid=\"Excel.Sheet\"?>\n"
                + "<Workbook xmlns=\"urn:schemas-microsoft-com:office:spreadsheet\""
                + " xmlns:ss=\"urn:schemas-microsoft-com:office:spreadsheet\">\n"
                + "<Worksheet ss:Name=\"行程\"><Table>\n");
        for (String[] row : rows) {
            x.append("<Row>");
            for (String cell : row)
                x.append("<Cell><Data ss:Type=\"String\">").append(xml(cell)).append("</Data></Cell>");
            x.append("</Row>\n");
        }
        return x.append("</Table></Worksheet></Workbook>\n").toString();
    }

    @SuppressWarnings("unchecked")
    static String[] tripRow(Store.Trip t) {
        Map<String, Object> f = t.fields;
        String time, name, from, to;
        switch (t.kind) {
            case "flighttrip" -> {
                time = t.text("depart_time");
                name = t.text("flight_number");
                from = nested(f, "depart_airport", "airport_name");
                to = nested(f, "arrival_airport", "airport_name");
            }
            case "traintrip" -> {
                time = t.text("depart_time");
                name = t.text("train_number");
                from = nested(f, "depart_station", "name");
                to = nested(f, "arrival_station", "name");
            }
            case "hotelstay" -> {
                time = t.text("checkin_date").replace('/', '-') + "T" + t.text("earliest_checkin_time");
                name = nested(f, "hotel_name", "hotel_name");
                from = nested(f, "hotel_name", "hotel_addr");
                to = t.text("checkout_date");
            }
            case "carrental" -> {
                time = t.text("pickup_time");
                name = nested(f, "pickup", "company") + " " + t.text("cartype");
                from = nested(f, "pickup", "name");
                to = nested(f, "dropoff", "name");
            }
            case "customactivity" -> {
                time = t.text("activity_time");
                name = t.text("activity_name");
                from = t.text("activity_place");
                to = "";
            }
            default -> {
                time = t.text("depart_time");
                name = t.text("name");
                from = t.text("depart_place");
                to = t.text("arrival_place");
            }
        }
        return new String[]{KIND_NAMES.get(t.kind), time.replace('T', ' '), name.trim(), from, to, t.text("description")};
    }

    static String nested(Map<String, Object> fields, String key, String inner) {
        if (fields.get(key) instanceof Map<?, ?> m && m.get(inner) != null)
            return String.valueOf(m.get(inner));
        return "";
    }

    static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The registered users other than the viewer (guests cannot be invited), by username. */
    static Reply inviteCandidates(Request r, Store store) {
        Store.User user = r.user(store);
        List<Object> objects = new ArrayList<>();
        List<Store.User> users;
        synchronized (store) {
            users = new ArrayList<>(store.users.values());
        }
        users.sort(Comparator.comparing(u -> u.username));
        for (Store.User u : users) {
            if (u == user || u.isGuest())
                continue;
            Map<String, Object> j = new LinkedHashMap<>();
            j.put("id", u.id);
            j.put("username", u.username);
            j.put("nickname", u.nickname);
            j.put("resource_uri", USER + u.id + "/");
            objects.add(j);
        }
        Map<String, Object> list = new LinkedHashMap<>();
        list.put("meta", Accounts.meta(objects.size()));
        list.put("objects", objects);
        return Reply.json(200, list);
    }

    /** Invites the user named invitee to the itinerary; one already in it is not invited again. */
    static Reply inviteToItinerary(Request r, Store store) {
        Store.User user = r.user(store);
        Store.Itinerary it;
        try {
            it = store.itinerary(Integer.parseInt(r.required("itinerary_id").trim()));
        } catch (NumberFormatException e) {
            throw new Failure(400, "itinerary_id must be an id");
        }
        if (it == null || !it.visibleTo(user))
            throw new Failure(404, "itinerary not found");
        Store.User invitee = store.findUser(r.required("invitee"));
        if (invitee == null || invitee.isGuest())
            throw new Failure(400, "no such user");
        if (it.visibleTo(invitee))
            return Reply.json(200, Map.of("status", "already a traveller"));
        store.invite(user, invitee, it, null);
        return ok();
    }

    /** Invites the user to_user names to the trip the URI names; answers the invitation. */
    static Reply inviteToTrip(Request r, Store store) {
        Store.User user = r.user(store);
        Map<String, Object> body = r.jsonObject();
        Store.Trip trip = body.get("trip") instanceof String uri ? store.trip(uri) : null;
        if (trip == null || !trip.visibleTo(user))
            throw new Failure(404, "trip not found");
        Integer id = body.get("to_user") instanceof String uri ? Store.idIn(uri, USER) : null;
        Store.User invitee;
        synchronized (store) {
            invitee = id == null ? null : store.users.get(id);
        }
        if (invitee == null || invitee.isGuest())
            throw new Failure(400, "no such user");
        if (trip.visibleTo(invitee))
            throw new Failure(400, "already a traveller");
        Store.Invitation inv = store.invite(user, invitee, trip.itinerary, trip);
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("id", inv.id);
        j.put("resource_uri", inv.resourceUri());
        j.put("to_user", USER + invitee.id + "/");
        j.put("trip", trip.resourceUri());
        j.put("status", inv.status);
        return Reply.json(201, j);
    }
}
