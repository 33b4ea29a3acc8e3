/*
 * Drives the map, nearby-search and route screens under Robolectric. Tests seed itineraries and
 * places into the store and feed GPS fixes through the `LocationManager` shadow. They check screen
 * fields, osmdroid overlays and Baidu map objects. The `is_china_city` extra picks the map:
 * Chinese places use the Baidu classes, the rest the osmdroid ones. Helpers tap by shown text,
 * falling back to a list item click when no view listens. Private listeners and marker fields are
 * reached by reflection. The route cache is per itinerary, and every test starts with no location
 * fix.
 */
package cc.ixraria.android_app.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.ListView;
import android.widget.ZoomButtonsController;

import cc.ixraria.android_app.app.json.BaiduPlace;
import cc.ixraria.android_app.app.json.GooglePlace;
import cc.ixraria.android_app.app.json.Point;
import cc.ixraria.android_app.app.json.RouteList;
import cc.ixraria.android_app.app.util.FormatUtils;
import cc.ixraria.android_app.app.util.GeoUtils;
import cc.ixraria.server.Store;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/** The map, nearby-search and route jobs, from the app's start, against the replacement backend. */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest extends JobTest {
    /**
     * Robolectric's zoom-button controller has no buttons, so the enabling calls osmdroid's MapView
     * makes on each zoom change throw; the host registers this shadow (robolectric.properties).
     */
    @Implements(ZoomButtonsController.class)
    public static class ZoomButtonsShadow extends ShadowZoomButtonsController {
        @Implementation
        protected void setZoomInEnabled(boolean enabled) {
        }

        @Implementation
        protected void setZoomOutEnabled(boolean enabled) {
        }
    }

    @Before
    public void noLocationFixYet() {
        // `lastLocation` is static, so a fix left by an earlier test would otherwise let routes
        // start at once.
        IxrariaApp.lastLocation = null;
        user = store.createUser("me@example.com", PASSWORD);
    }

    /** An itinerary to the city with one custom activity at the place. */
    void plan(String city, boolean china, String name, String place, double lat, double lng) {
        // The city id is derived from the name's length, e.g. 92 for a two-character name, so each
        // city gets its own id.
        Store.Itinerary it = store.addItinerary(user, city + "之旅", new Store.City(90 + city.length(), city, china));
        // The activity falls three days ahead at 19:00 China time, so it is upcoming and shows on
        // the itinerary's page.
        String day = LocalDate.now(Store.CHINA).plusDays(3).toString();
        store.addTrip(user, "customactivity", it.resourceUri(), Map.of("activity_name", name,
                "activity_time", day + "T19:00:00", "activity_place", place, "activity_address", place,
                "activity_lat", lat, "activity_lng", lng));
    }

    /** Signs in, opens the itinerary's page, the activity's page, then taps its place. */
    EventMapActivity openPlace(String itinerary, String activity) throws Exception {
        signIn();
        tap(itinerary);
        tap(activity);
        // The event page's map button opens the map screen for the activity's place.
        host.top().findViewById(R.id.go_to_map).performClick();
        host.follow();
        return (EventMapActivity) host.top();
    }

    /** Taps the nearest clickable view showing this text on the top screen, else the row of the outermost list holding it. */
    @Override
    void tap(String text) throws Exception {
        View view = shown(text);
        assertNotNull("no " + text + " on " + host.top().getClass().getSimpleName(), view);
        // Records the row a list holds while climbing; a later, outer list overwrites it, so the
        // outermost list's row is kept.
        View row = view;
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            if (view.getParent() instanceof ListView)
                row = view;
            view = (View) view.getParent();
        }
        // A listener found up the tree gets the click; otherwise the row gets an item click with
        // its position and id, as a user's tap on a list row would.
        if (view.hasOnClickListeners()) {
            view.performClick();
        } else {
            ListView list = (ListView) row.getParent();
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        }
        // Every tap follows, so the next screen is on top once it returns.
        host.follow();
    }

    /** The intent the activity just started, taken before the host would start it. */
    Intent started(android.app.Activity activity) {
        // Both queues record the start; popping the app's one too keeps the host from starting
        // this intent later.
        shadowOf(host.app).getNextStartedActivity();
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    void menu(int id) throws Exception {
        shadowOf(host.top()).clickMenuItem(id);
        host.follow();
    }

    /** The device's last fix, as the location stand-in reads it. */
    void locateAt(double lat, double lng) {
        // Grants fine location and enables GPS, so the app's location request is answered.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(30);
        // The fix has 30 m accuracy and is stamped now.
        fix.setTime(System.currentTimeMillis());
        // Delivers the fix to the registered listeners.
        shadowOf(manager).simulateLocation(fix);
    }

    static Object field(Object owner, Class<?> type, String name) throws Exception {
        // `getDeclaredField` looks only at the given class, so the caller names the class that
        // declares the private field.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** Taps an osmdroid marker, as its own click listener hears it. */
    void tapMarker(Marker marker, org.osmdroid.views.MapView map) throws Exception {
        ((Marker.OnMarkerClickListener) field(marker, Marker.class, "mOnMarkerClickListener")).onMarkerClick(marker, map);
        // Follows any screen the marker's click started.
        host.follow();
    }

    static int lines(org.osmdroid.views.MapView map) {
        int lines = 0;
        for (Object overlay : map.getOverlays())
            if (overlay instanceof org.osmdroid.views.overlay.PathOverlay)
                lines++;
        return lines;
    }

    List<Marker> markers(org.osmdroid.views.MapView map) {
        List<Marker> markers = new ArrayList<>();
        for (Object overlay : map.getOverlays())
            if (overlay instanceof Marker)
                markers.add((Marker) overlay);
        return markers;
    }

    // ---- jobs ----

    @Test
    public void anEventsPlaceShowsOnTheMapAndPlansTheFastestTransitRoute() throws Exception {
        // Marking the city as Chinese sends its map through the Baidu classes.
        plan("北京", true, "饭店晚宴", "北京饭店", 39.9095, 116.4103);
        EventMapActivity map = openPlace("北京之旅", "饭店晚宴");

        assertEquals("北京饭店", map.getSupportActionBar().getTitle());
        ItineraryBaiduMapFragment fragment = (ItineraryBaiduMapFragment) map.mapFragment;
        assertEquals(1, fragment.points.size());
        assertEquals("北京饭店", fragment.points.values().iterator().next().location);
        // The map's single point carries the activity's place name and coordinates.
        assertEquals(39.9095, fragment.points.values().iterator().next().latLng.lat, 1e-9);

        // A fix a few kilometres away lets the route menu plan at once.
        locateAt(39.93, 116.43);
        menu(R.id.action_route);

        BaiduEventRouteActivity overview = (BaiduEventRouteActivity) host.top();
        RouteList routes = overview.routes;
        assertEquals("我的位置", routes.startLocation);
        assertEquals("北京饭店", routes.endLocation);
        // The overview's estimate is the shorter of the first two routes' durations.
        int fastest = Math.min(routes.routes[0].duration, routes.routes[1].duration);
        assertEquals(host.app.getString(R.string.route_duration_estimation, FormatUtils.formatDuration(host.app, fastest)),
                overview.route_duration.getText().toString());
        // The delivered fix is also saved to `lastLocation`.
        assertEquals(39.93, IxrariaApp.lastLocation.latitude, 1e-9);
        assertNotNull(overview.locationMarker);
    }

    /** A place's point, as an event page's place listener makes it. */
    static ItineraryMapFragment.PointInfo point(String name, double lat, double lng, String uri, int icon) {
        ItineraryMapFragment.PointInfo p = new ItineraryMapFragment.PointInfo();
        // The name fills both location and address, as a place listener sets them.
        p.latLng = Point.create(lat, lng);
        p.location = name;
        p.address = name;
        p.resource_uri = uri;
        p.icon = icon;
        return p;
    }

    static final ItineraryMapFragment.PointInfo IMPERIAL = point("帝国饭店东京", 35.6726, 139.7587,
            "/trip/api/trip_api/hotelstay/7/", R.drawable.location_hotel);
    static final ItineraryMapFragment.PointInfo PEKING = point("北京饭店", 39.9095, 116.4103,
            "/trip/api/trip_api/hotelstay/8/", R.drawable.location_hotel);

    /** The event page's openMap. */
    EventMapActivity openMap(ItineraryMapFragment.PointInfo place, boolean china) throws Exception {
        // Itinerary 5 is the id whose route cache is checked later; `dest_city` follows the china
        // flag.
        host.start(new Intent(host.app, EventMapActivity.class).putExtra("pointInfo", place).putExtra("itinerary", 5)
                .putExtra("start_date", new Date()).putExtra("is_china_city", china).putExtra("dest_city", china ? "北京" : "东京"), null, -1);
        host.follow();
        return (EventMapActivity) host.top();
    }

    /** The Tokyo hotel's route overview, planned from about 6 km away. */
    OSMEventRouteActivity tokyoOverview() throws Exception {
        openMap(IMPERIAL, false);
        locateAt(35.69, 139.70);
        // A fix is already present, so the route menu opens the overview directly.
        menu(R.id.action_route);
        return (OSMEventRouteActivity) host.top();
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void theRouteOverviewDrawsTheFastestRouteAndFollowsTheLocation() throws Exception {
        OSMEventRouteActivity overview = tokyoOverview();

        RouteList.Route subway = overview.routes.routes[0];
        // Index 0 is the subway route, which is faster than index 1.
        assertTrue(subway.duration < overview.routes.routes[1].duration);
        assertEquals(host.app.getString(R.string.route_duration_estimation, FormatUtils.formatDuration(host.app, subway.duration)),
                overview.route_duration.getText().toString());
        // Only the fastest route is drawn, one line per step.
        assertEquals(subway.steps.length, lines(overview.mapView));
        assertEquals(35.69, overview.currentLocationOverlay.getPosition().getLatitude(), 1e-9);

        // A new fix, after ten seconds of idling, moves the existing location marker instead of
        // adding a second one.
        locateAt(35.68, 139.71);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(35.68, overview.currentLocationOverlay.getPosition().getLatitude(), 1e-9);
        assertEquals(1, markers(overview.mapView).stream().filter(m -> m == overview.currentLocationOverlay).count());
    }

    @Test
    public void theRouteListShowsEachModesRoutesAndCachesThem() throws Exception {
        tokyoOverview();
        tap("驾车路线");

        RouteListActivity list = (RouteListActivity) host.top();
        assertEquals("我的位置", list.from.getText().toString());
        assertEquals("帝国饭店东京", list.to.getText().toString());
        // The driving tab lists two routes, each with its road summary.
        assertEquals(2, list.list.getAdapter().getCount());
        assertNotNull(shown("向干道"));
        assertNotNull(shown("南北向快速路 → 东西向快速路"));
        // The grid route is longer but faster, and it gets the fastest badge.
        RouteListActivity.RouteAdapter routes = (RouteListActivity.RouteAdapter) list.list.getAdapter();
        // Route 1 is longer yet faster, so it gets the fastest badge.
        assertTrue(routes.getRoute(1).distance > routes.getRoute(0).distance);
        assertEquals(routes.getRoute(1), routes.fastestRoute);

        tap("步行");
        // The walking tab has a single route whose steps are walks.
        assertEquals(1, list.list.getAdapter().getCount());
        assertTrue(((RouteList.Route) list.list.getAdapter().getItem(0)).steps[0].type.equals("WALKING"));
        // The cache for itinerary 5 holds one file per mode 0 to 2, named after the route, so all
        // three modes were stored.
        File cache = cc.ixraria.android_app.app.icon.RoutePlanner.routeCacheDir(host.app, 5);
        for (int mode = 0; mode < 3; mode++)
            assertTrue(new File(cache, list.routeName + "_" + mode).exists());
    }

    @Test
    public void aRouteOpensItsStepsOnTheMap() throws Exception {
        openMap(PEKING, true);
        locateAt(39.93, 116.43);
        menu(R.id.action_route);
        tap("公交路线");
        tap("地铁");

        // The Chinese route detail uses the Baidu classes.
        BaiduEventRouteDetailActivity detail = (BaiduEventRouteDetailActivity) host.top();
        RouteList.Route.Step ride = detail.route.steps[0];
        // The walks to and from the stops have no title, so the summary names only the line.
        assertEquals(ride.title, detail.route_title.getText().toString());
        // Expanding switches the toggle to its collapse text and lists the ends, the boarding stop
        // and the stop count.
        tap("展开详情");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(host.app.getString(R.string.collapse_route_detail), detail.toggle.getText().toString());
        assertNotNull(shown("我的位置"));
        assertNotNull(shown("北京饭店"));
        assertNotNull(shown(host.app.getString(R.string.route_bus_get_on, ride.entrance)));
        assertNotNull(shown(host.app.getString(R.string.route_stop_count, ride.pass_station_num)));
        // the fix is drawn in the map's coordinates, as the route is
        com.baidu.mapapi.model.LatLng fix = new com.baidu.mapapi.utils.CoordinateConverter().coord(IxrariaApp.lastLocation).convert();
        // The marker's position is private, so it is read by reflection.
        assertEquals(fix.latitude, ((com.baidu.mapapi.model.LatLng) field(detail.locationMarker, com.baidu.mapapi.map.Marker.class, "position")).latitude, 1e-9);
    }

    @Test
    public void theItineraryMapLeadsToDetailsNearbyPlacesAndTheEditor() throws Exception {
        // Two points: the hotel and a custom activity near it.
        ArrayList<ItineraryMapFragment.PointInfo> points = new ArrayList<>(Arrays.asList(IMPERIAL,
                point("歌舞伎座", 35.6695, 139.7678, "/trip/api/trip_api/customactivity/9/", R.drawable.location_hotel)));
        ItineraryMapActivity map = (ItineraryMapActivity) host.start(new Intent(host.app, ItineraryMapActivity.class)
                .putExtra("is_china_city", false).putParcelableArrayListExtra("eventList", points).putExtra("itinerary", 5)
                .putExtra("start_date", new Date()).putExtra("dest_city", "东京"), null, -1);
        // The map fragment sits in the `header` container; a non-Chinese city gets the osmdroid
        // fragment.
        ItineraryOSMFragment fragment = (ItineraryOSMFragment) map.getSupportFragmentManager().findFragmentById(R.id.header);
        assertEquals(2, markers(fragment.mapView).size());

        // The second marker is the custom activity; its info window's details button opens that
        // activity's page.
        tapMarker(markers(fragment.mapView).get(1), fragment.mapView);
        shown("查看详情").performClick();
        Intent detail = started(map);
        assertEquals(EventDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("/trip/api/trip_api/customactivity/9/", detail.getStringExtra("resource_uri"));
        // The `itinerary` extra is passed on as `itineraryId`.
        assertEquals(5, detail.getIntExtra("itineraryId", 0));

        // Searching near the selected activity lists shops, each with its distance from that point
        // to one decimal of a kilometre.
        tap("搜索周边");
        tap("购物");
        assertNotNull(shown("银座三越"));
        assertNotNull(shown(String.format("%.1f公里", GeoUtils.distanceKm(35.6695, 139.7678, 35.6716, 139.7661))));
        tap("银座三越");
        // Tapping a result makes it the fragment's selected place, the one the editor receives
        // next.
        assertEquals("银座三越", fragment.selectedPlace.name);

        // The editor works on the signed-in user's itineraries in memory.
        IxrariaApp.cachedItineraries = cc.ixraria.android_app.app.json.JsonTypedObject.fromJson(
                "{'meta':{'limit':20},'objects':[]}", cc.ixraria.android_app.app.json.ItineraryList.class);
        // The editor opens prefilled with the place's name and coordinates, for the same
        // itinerary.
        tap("加入行程");
        EditCustomActivity editor = (EditCustomActivity) host.top();
        assertEquals("银座三越", editor.form_activity_place.getText().toString());
        assertEquals(35.6716, editor.old.activity_lat, 1e-9);
        assertEquals(5, editor.getIntent().getIntExtra("itinerary", 0));
    }

    /** Two apps that open geo: links, one of them Baidu's. */
    void installMapApps() {
        // Both apps are registered for a `geo:` view intent, so the app's lookup of map apps finds
        // them.
        for (String pkg : new String[]{"com.baidu.BaiduMap", "org.maps.viewer"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = pkg;
            info.activityInfo.name = pkg + ".MapActivity";
            // The label is the package name, so the chooser can show each app.
            info.nonLocalizedLabel = pkg;
            shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0")), info);
        }
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void nearbySearchAroundAChinesePlaceGoesThroughBaiduAndOpensInAMapApp() throws Exception {
        // A Chinese place's nearby search opens the Chinese picker, which offers categories such
        // as car parks.
        EventMapActivity map = openMap(PEKING, true);
        menu(R.id.action_nearby);
        assertTrue(host.top() instanceof ChineseNeighbourPickerActivity);
        assertNotNull(shown("停车场"));
        tap("医院");
        // The hospital's distance is shown from the hotel to the result, one decimal of a
        // kilometre.
        assertNotNull(shown(String.format("%.1f公里", GeoUtils.distanceKm(39.9095, 116.4103, 39.9130, 116.4170))));
        tap("北京协和医院");

        ItineraryBaiduMapFragment fragment = (ItineraryBaiduMapFragment) map.mapFragment;
        // Picking a result makes it the Baidu fragment's selected place.
        BaiduPlace place = fragment.selectedPlace;
        assertEquals("北京协和医院", place.name);
        assertEquals(39.9130, place.location.lat, 1e-4);
        assertEquals(116.4170, place.location.lng, 1e-4);

        installMapApps();
        shown("用地图应用打开").performClick();
        Intent chooser = started(map);
        // Opening the place starts a chooser whose main intent is a `bdapp` URI for Baidu's app,
        // with the place's title and location.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri baidu = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData();
        assertEquals("bdapp", baidu.getScheme());
        assertEquals("北京协和医院", baidu.getQueryParameter("title"));
        assertEquals(39.9130, Double.parseDouble(baidu.getQueryParameter("location").split(",")[0]), 1e-4);
        // The other map app gets a `geo:` intent bound to its package among the initial intents;
        // Baidu's app is not listed there again.
        Parcelable[] others = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(1, others.length);
        assertEquals("geo", ((Intent) others[0]).getData().getScheme());
        assertEquals(39.9130, Double.parseDouble(((Intent) others[0]).getData().getSchemeSpecificPart().split(",")[0]), 1e-4);
        assertEquals("org.maps.viewer", ((Intent) others[0]).getComponent().getPackageName());
    }

    // ---- rules ----

    @Test
    public void searchesAnswerOnlyMatchingPlacesNearThePoint() throws Exception {
        // The picker searches around the Tokyo hotel.
        host.start(new Intent(host.app, NeighbourPickerActivity.class).putExtra("latLng", IMPERIAL.latLng), null, -1);
        NeighbourPickerActivity picker = (NeighbourPickerActivity) host.top();
        picker.textView.setText("故宫");
        host.follow();
        // A place that does not match anything near the point answers no rows.
        assertEquals(0, picker.auto_complete.getAdapter().getCount());
        picker.textView.setText("景点");
        host.follow();
        // The category query answers the two matching places near the point, in this order.
        assertEquals(2, picker.auto_complete.getAdapter().getCount());
        assertEquals("歌舞伎座", ((GooglePlace) picker.auto_complete.getAdapter().getItem(0)).name);
        assertEquals("皇居", ((GooglePlace) picker.auto_complete.getAdapter().getItem(1)).name);
    }

    @Test
    public void pointsWithoutCoordinatesAreLeftOffBothMaps() throws Exception {
        // A point at 0,0 counts as having no coordinates.
        ArrayList<ItineraryMapFragment.PointInfo> points = new ArrayList<>(Arrays.asList(PEKING,
                point("待定", 0, 0, "/trip/api/trip_api/customactivity/3/", R.drawable.location_hotel)));
        // Both maps are checked with the same points: osmdroid first, then Baidu.
        for (boolean china : new boolean[]{false, true}) {
            ItineraryMapActivity map = (ItineraryMapActivity) host.start(new Intent(host.app, ItineraryMapActivity.class)
                    .putExtra("is_china_city", china).putParcelableArrayListExtra("eventList", points).putExtra("itinerary", 5)
                    .putExtra("start_date", new Date()).putExtra("dest_city", "北京"), null, -1);
            Object fragment = map.getSupportFragmentManager().findFragmentById(R.id.header);
            // The Baidu fragment keeps drawable points in `points`, the osmdroid one as markers.
            int drawn = china ? ((ItineraryBaiduMapFragment) fragment).points.size()
                    : markers(((ItineraryOSMFragment) fragment).mapView).size();
            assertEquals(1, drawn);
        }
    }

    @Test
    public void aTransitDetailListsOnlyItsRidesAndDrawsTheDecodedPolylines() throws Exception {
        tokyoOverview();
        tap("公交路线");
        tap("地铁");

        OSMEventRouteDetailActivity detail = (OSMEventRouteDetailActivity) host.top();
        // The transit detail lists only the subway ride; the walks to and from the stops are
        // dropped from the list.
        assertEquals(1, detail.route.steps.length);
        RouteList.Route.Step ride = detail.route.steps[0];
        assertEquals("SUBWAY", ride.type);
        // The server sends six points a fifth of the way apart, from the step's start to its end.
        assertEquals(6, ride.points.length);
        // Point i should sit i/5 of the way from start to end, e.g. point 2 at 40%; the 2e-5
        // tolerance covers the five-decimal rounding of encoded polylines.
        for (int i = 0; i < 6; i++) {
            assertEquals(ride.start.lat + (ride.end.lat - ride.start.lat) * i / 5, ride.points[i].lat, 2e-5);
            assertEquals(ride.start.lng + (ride.end.lng - ride.start.lng) * i / 5, ride.points[i].lng, 2e-5);
        }
        // The map still draws three lines, though the list holds one ride.
        assertEquals(3, lines(detail.mapView));
    }

    @Test
    public void aWalkableDistanceMakesWalkingTheSuggestion() throws Exception {
        openMap(IMPERIAL, false);
        // A fix about 250 m from the hotel makes walking the suggested mode.
        locateAt(35.6740, 139.7600);
        menu(R.id.action_route);

        OSMEventRouteActivity overview = (OSMEventRouteActivity) host.top();
        assertTrue(overview.routes.is_walking);
        // The suggestion opens the route list on the walking tab, index 2.
        overview.routes_suggest.performClick();
        host.follow();
        assertEquals(2, ((RouteListActivity) host.top()).selectedTab);
    }

    @Test
    public void withoutALocationFixTheRouteWaitsForOne() throws Exception {
        openMap(IMPERIAL, false);
        // With no fix yet, the route menu shows the requesting-location toast and stays on the
        // map.
        menu(R.id.action_route);
        assertEquals(host.app.getString(R.string.requesting_location), ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof EventMapActivity);

        locateAt(35.69, 139.70);
        // Once a fix arrives, ten seconds of idling lets the waiting request finish and open the
        // overview.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        host.follow();
        assertTrue(host.top() instanceof OSMEventRouteActivity);
    }
}
