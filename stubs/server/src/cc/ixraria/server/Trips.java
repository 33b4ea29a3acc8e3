/*
 * Replacement backend: a stand-in for the app's server, which cannot be had.
 * Itineraries: the list and the single itinerary, in the JSON the app's json/Itinerary parses.
 * Every itinerary carries all child arrays (flighttrip ... customactivity, and traffic for the newer
 * screens), travellers, invite_token, shorturl and dest_city_info; dates are "yyyy/MM/dd" China time;
 * flag is true only on the viewer's own default itinerary.
 */
package cc.ixraria.server;

import cc.ixraria.server.Server.Failure;
import cc.ixraria.server.Server.Reply;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Trips {
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy/MM/dd");
    static final String ITINERARY = "/trip/api/trip_api/itinerary/";

    private Trips() {
    }

    static void addRoutes(Server server, Store store) {
        server.route("GET", ITINERARY + "?", r -> itineraryList(r, store));
        server.route("GET", ITINERARY + "(\\d+)/?", r -> {
            Store.User user = r.user(store);
            return Reply.json(200, itineraryJson(visibleItinerary(r, store, user), user));
        });
    }

    /** Every itinerary the user owns or travels in, each with all its trips. */
    static Reply itineraryList(Request r, Store store) {
        Store.User user = r.user(store);
        List<Object> objects = new ArrayList<>();
        for (Store.Itinerary it : store.itinerariesOf(user))
            objects.add(itineraryJson(it, user));
        Map<String, Object> list = new LinkedHashMap<>();
        list.put("meta", Accounts.meta(objects.size()));
        list.put("objects", objects);
        return Reply.json(200, list);
    }

    /** The itinerary named by the path's first group, if the user may see it, else 404. */
    static Store.Itinerary visibleItinerary(Request r, Store store, Store.User user) {
        Store.Itinerary it = store.itinerary(r.intArg(1));
        if (it == null || !it.visibleTo(user))
            throw new Failure(404, "not found");
        return it;
    }

    static Map<String, Object> itineraryJson(Store.Itinerary it, Store.User viewer) {
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("id", it.id);
        j.put("resource_uri", it.resourceUri());
        j.put("flag", it.isDefault && it.owner == viewer);
        j.put("description", it.description);
        j.put("user", it.owner.displayName());
        j.put("dest_city", it.destCity.name());
        Map<String, Object> city = new LinkedHashMap<>();
        city.put("id", it.destCity.id());
        city.put("name", it.destCity.name());
        city.put("resource_uri", it.destCity.resourceUri());
        j.put("dest_city_info", city);
        j.put("is_china_city", it.destCity.china());
        j.put("start_date", it.startDate.format(DATE));
        j.put("end_date", it.endDate.format(DATE));
        j.put("invite_token", it.inviteToken);
        j.put("shorturl", it.shorturl);
        List<Object> travellers = new ArrayList<>();
        for (Store.User u : it.travellers)
            travellers.add(travellerJson(u));
        j.put("travellers", travellers);
        for (Map.Entry<String, List<Store.Trip>> kind : it.trips.entrySet()) {
            List<Object> trips = new ArrayList<>();
            for (Store.Trip trip : kind.getValue())
                trips.add(trip.toJson());
            j.put(kind.getKey(), trips);
        }
        return j;
    }

    static Map<String, Object> travellerJson(Store.User u) {
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("username", u.username);
        j.put("nickname", u.nickname);
        j.put("avatar", u.avatar);
        return j;
    }
}
