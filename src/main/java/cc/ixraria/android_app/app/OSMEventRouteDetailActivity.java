/*
 * Shows one route as polylines and markers on an osmdroid map, with its steps in a list framed by
 * a header holding the start text and a footer holding the end text. onCreate injects views and
 * extras first, draws every step on the map and only then, for type 1, filters the step array, so
 * the map keeps all steps while the list shows the filtered ones. A location client started in
 * onResume and stopped in onPause delivers fixes to onReceiveLocation. Each accepted fix replaces
 * the single current-location marker and recenters the map if requestLocation asked for it before
 * any location was known.
 */
package cc.ixraria.android_app.app;

import com.nineoldandroids.animation.ValueAnimator;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cc.ixraria.android_app.app.icon.DetailStepAdapter;
import cc.ixraria.android_app.app.icon.RoutePlanner;
import cc.ixraria.android_app.app.icon.SimpleStepAdapter;
import cc.ixraria.android_app.app.inject.InjectView;
import cc.ixraria.android_app.app.inject.RequiredExtra;
import cc.ixraria.android_app.app.inject.ViewInjector;
import cc.ixraria.android_app.app.json.Point;
import cc.ixraria.android_app.app.json.RouteList;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;

import java.util.ArrayList;
import java.util.Arrays;

import org.osmdroid.util.GeoPoint;

/**
 * Shows one route on the map with its steps in a list; type 0, 1 and anything else select the car,
 * bus and walking variants.
 */
public class OSMEventRouteDetailActivity extends SuperActivity implements BDLocationListener {
    @InjectView
    Toolbar toolbar;
    @InjectView
    TextView route_title;
    @InjectView
    TextView route_brief;
    @InjectView
    ImageView route_icon;
    @InjectView
    ListView route_list;
    @InjectView
    TextView toggle;
    @InjectView
    FrameLayout frame;

    @RequiredExtra
    RouteList.Route route;
    @RequiredExtra
    String start_location;
    @RequiredExtra
    String end_location;
    @RequiredExtra
    String duration_distance;
    @RequiredExtra
    int type;

    /**
     * Null until onCreate builds the map and again after onDestroy, so onReceiveLocation drops
     * fixes that arrive outside that window.
     */
    org.osmdroid.views.MapView mapView = null;
    /**
     * Kept so the next fix can remove it before adding its replacement, which leaves at most one
     * current-location marker on the map.
     */
    org.osmdroid.views.overlay.Marker currentLocationOverlay;
    /**
     * Set by requestLocation when no location is known yet, and cleared by the next accepted fix
     * after it recenters the map.
     */
    boolean recenterPending = false;
    /**
     * Scales the polyline widths, so a density of 2 turns 5*density into 10 pixels.
     */
    float density;
    LocationClient locationClient;
    CoordinateConverter coordinateConverter = new CoordinateConverter();

    public OSMEventRouteDetailActivity() {
        super();
        coordinateConverter.from(CoordinateConverter.CoordType.COMMON);
    }

    @Override
    public void onReceiveLocation(BDLocation location) {
        // A fix with a latitude or longitude of exactly 0 counts as no fix, so the old marker and
        // any pending recenter stay as they are.
        if (location.getLatitude() == 0 || location.getLongitude() == 0)
            return;

        if (mapView == null)
            return;

        if (currentLocationOverlay != null)
            mapView.getOverlays().remove(currentLocationOverlay);

        // Storing the fix in the shared lastLocation lets a later requestLocation recenter at once
        // without waiting for another fix.
        IxrariaApp.lastLocation = new LatLng(location.getLatitude(), location.getLongitude());
        currentLocationOverlay = new org.osmdroid.views.overlay.Marker(mapView);
        currentLocationOverlay.setIcon(getResources().getDrawable(R.drawable.current_location));
        currentLocationOverlay.setPosition(new GeoPoint(IxrariaApp.lastLocation.latitude, IxrariaApp.lastLocation.longitude));
        // The anchor at bottom-centre puts the tip of the pin on the coordinate.
        currentLocationOverlay.setAnchor(0.5f, 1f);
        mapView.getOverlays().add(currentLocationOverlay);

        // Only the first accepted fix after a request recenters the map; later fixes only move the
        // marker.
        if (recenterPending) {
            mapView.getController().setZoom(18);
            mapView.getController().animateTo(new GeoPoint(IxrariaApp.lastLocation.latitude, IxrariaApp.lastLocation.longitude));
            recenterPending = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_route_detail);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        density = metrics.density;
        int walkingColor = getResources().getColor(R.color.green_button);
        int themeColor = getResources().getColor(R.color.main_theme);

        // Must run before any injected view or extra below is used, for example toolbar and route.
        ViewInjector.injectActivity(this);

        setupToolbar(toolbar);
        // Keeps the steps that pass the title filter, maps each one to text and joins them, so
        // three kept steps A, B and C give "A → B → C".
        String title = com.google.common.base.Joiner.on(" → ").join(com.google.common.collect.Iterables.transform(com.google.common.collect.Iterables.filter(Arrays.asList(route.steps), new OsmRouteStepTitleFilter(this)), new OsmRouteStepTitleMapper(this)));
        route_title.setText(title);
        route_brief.setText(duration_distance);
        route_icon.setImageResource(type == 0 ? R.drawable.ic_directions_car_grey600 : type == 1 ? R.drawable.ic_directions_bus_grey600 : R.drawable.ic_directions_walk_grey600);

        View header = getLayoutInflater().inflate(R.layout.activity_event_route_detail_header, route_list, false);
        View footer = getLayoutInflater().inflate(R.layout.activity_event_route_detail_footer, route_list, false);

        ((TextView)header.findViewById(R.id.text)).setText(start_location);
        ((TextView)footer.findViewById(R.id.text)).setText(end_location);

        // The map is built in code and inserted at index 0, so it sits under the frame's other
        // children, which FrameLayout draws after it.
        mapView = new org.osmdroid.views.MapView(this);
        mapView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mapView.setMultiTouchControls(true);
        mapView.setMinZoomLevel(3);
        mapView.setTileSource(org.osmdroid.tileprovider.tilesource.TileSourceFactory.MAPNIK);
        frame.addView(mapView, 0);
        mapView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mapView.setMultiTouchControls(true);
        mapView.setMinZoomLevel(3);

        ArrayList<GeoPoint> points = new ArrayList<>();
        org.osmdroid.views.overlay.PathOverlay mPolyline;
        for (RouteList.Route.Step step : route.steps) {
            // Steps of type "WALKING" or "WAKLING" get the walking colour and all others the theme
            // colour, but only "WAKLING" gets the 3*density width; at density 2 that is 6 pixels
            // against 10 for the rest.
            mPolyline = new org.osmdroid.views.overlay.PathOverlay(!step.type.equals("WALKING") && !step.type.equals("WAKLING") ? themeColor : walkingColor, step.type.equals("WAKLING") ? (int) (3 * density) : (int) (5 * density), this);
            // Each polyline runs from the step start through its intermediate points to the step
            // end.
            mPolyline.addPoint(new GeoPoint(step.start.lat, step.start.lng));
            for (Point p : step.points)
                mPolyline.addPoint(new GeoPoint(p.lat, p.lng));
            mPolyline.addPoint(new GeoPoint(step.end.lat, step.end.lng));
            mapView.getOverlays().add(mPolyline);

            // Only step start and end points go into the list handed to the bounds runnable;
            // intermediate points are left out.
            points.add(new GeoPoint(step.start.lat, step.start.lng));

            int icon = RoutePlanner.iconForType(step.type);
            // Per-step markers appear only for type 1 (transit), and only for step types whose icon is
            // non-zero.
            if (type == 1 && icon != 0) {
                org.osmdroid.views.overlay.Marker startMarker = new org.osmdroid.views.overlay.Marker(mapView);
                startMarker.setIcon(getResources().getDrawable(icon));
                startMarker.setPosition(new GeoPoint(step.start.lat, step.start.lng));
                startMarker.setAnchor(0.5f, 0.5f);
                mapView.getOverlays().add(startMarker);
            }

            points.add(new GeoPoint(step.end.lat, step.end.lng));
        }

        // The route-level start and end pins are anchored at bottom-centre, while the step markers
        // above are centred on their coordinate.
        org.osmdroid.views.overlay.Marker startMarker = new org.osmdroid.views.overlay.Marker(mapView);
        startMarker.setIcon(getResources().getDrawable(R.drawable.icon_start));
        startMarker.setPosition(new GeoPoint(route.start.lat, route.start.lng));
        startMarker.setAnchor(0.5f, 1f);
        mapView.getOverlays().add(startMarker);

        org.osmdroid.views.overlay.Marker endMarker = new org.osmdroid.views.overlay.Marker(mapView);
        endMarker.setIcon(getResources().getDrawable(R.drawable.icon_end));
        endMarker.setPosition(new GeoPoint(route.end.lat, route.end.lng));
        endMarker.setAnchor(0.5f, 1f);
        mapView.getOverlays().add(endMarker);

        // Runs later on the UI thread, after onCreate returns, and receives the collected step
        // endpoints.
        mapView.post(new OsmRouteDetailBoundsRunnable(this, points));

        // Replaces the step array after the map is drawn and before setAdapter, so only the list
        // adapter sees the filtered steps.
        if (type == 1)
            route.steps = com.google.common.collect.Iterables.toArray(com.google.common.collect.Iterables.filter(Arrays.asList(route.steps), new OsmRouteStepNotWalkingFilter(this)), RouteList.Route.Step.class);
        // Header and footer are added before setAdapter, as older platform versions require.
        route_list.addHeaderView(header);
        route_list.addFooterView(footer);
        route_list.setAdapter(type == 1 ? new DetailStepAdapter(route, this) : new SimpleStepAdapter(route, this));

        // Only configured and registered here; onResume starts the client, and with a 10000 ms
        // scan span fixes then arrive about every ten seconds.
        locationClient = new LocationClient(getApplicationContext());
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);

        option.setScanSpan(10000);
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);

        locationClient.setLocOption(option);
        locationClient.registerLocationListener(this);
    }

    /**
     * With a known location it zooms to level 18 and animates there; otherwise it shows a toast
     * and leaves the recenter to the next accepted fix.
     */
    public void requestLocation(View view) {
        if (IxrariaApp.lastLocation != null) {
            mapView.getController().setZoom(18);
            mapView.getController().animateTo(new GeoPoint(IxrariaApp.lastLocation.latitude, IxrariaApp.lastLocation.longitude));
        }
        else {
            Toast.makeText(this, R.string.requesting_location, Toast.LENGTH_SHORT).show();
            recenterPending = true;
        }
    }

    /**
     * The toggle's own text holds the state: if it equals the expand string, the list expands,
     * otherwise it collapses. Both branches run a 0-to-1 animator for 500 ms with deceleration,
     * and their listeners apply each animated value.
     */
    public void toggleDetail(View view) {
        String expand = getString(R.string.expand_route_detail);
        String collapse = getString(R.string.collapse_route_detail);

        if (toggle.getText().toString().equals(expand)) {
            toggle.setText(collapse);

            ValueAnimator animator = ValueAnimator.ofFloat(0.0F, 1.0F);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addUpdateListener(new OsmRouteListExpandListener(this));
            animator.setDuration(500L).start();
        } else {
            toggle.setText(expand);

            ValueAnimator animator = ValueAnimator.ofFloat(0.0F, 1.0F);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addUpdateListener(new OsmRouteListCollapseListener(this));
            animator.setDuration(500L).start();
        }
    }


    @Override
    protected void onPause() {
        // Stopping here means no fixes arrive while the screen is paused; onResume starts the
        // client again.
        locationClient.stop();
        super.onPause();
        com.umeng.analytics.MobclickAgent.onPageEnd(getLocalClassName());
    }

    @Override
    protected void onResume() {
        locationClient.start();
        super.onResume();
        com.umeng.analytics.MobclickAgent.onPageStart(getLocalClassName());
    }

    @Override
    protected void onDestroy() {
        // After this, onReceiveLocation returns early for any fix still delivered.
        mapView = null;
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
