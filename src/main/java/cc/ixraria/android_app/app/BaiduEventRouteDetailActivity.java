/*
 * Shows one planned route on a Baidu map above a list of its steps, and keeps a live marker for
 * the device's position. onCreate reads the route extras and draws start and end markers, one
 * polyline per step and transit icons. It fits the camera to the route's bounds, then fills the
 * list and prepares a LocationClient that reports to this activity. Fixes arrive in
 * onReceiveLocation only between onResume, which starts the client, and onPause, which stops it.
 * Every coordinate goes through the one shared coordinateConverter, so each coord() call must be
 * followed directly by its convert().
 */
package cc.ixraria.android_app.app;

import com.nineoldandroids.animation.ValueAnimator;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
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
import cc.ixraria.android_app.app.json.RouteList;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.utils.CoordinateConverter;

import java.util.Arrays;

public class BaiduEventRouteDetailActivity extends SuperActivity implements BDLocationListener{
    @InjectView Toolbar toolbar;
    @InjectView FrameLayout frame;
    @InjectView ListView route_list;
    @InjectView TextView toggle;
    @InjectView TextView route_title;
    @InjectView TextView route_brief;
    @InjectView ImageView route_icon;
    MapView mapView = null;
    BaiduMap baiduMap = null;
    Overlay accuracyCircle;
    Overlay locationMarker;
    LocationClient locationClient;
    /**
     * Set to the COMMON source type once in the constructor, then reused for every point; a
     * coord() left without its matching convert() would make the next caller convert the wrong
     * point.
     */
    CoordinateConverter coordinateConverter = new CoordinateConverter();
    /**
     * Set by requestLocation when no fix exists yet; the next fix centers the map and clears it.
     */
    boolean pendingLocate = false;
    int fillColor;
    float pixelDensity;

    @RequiredExtra RouteList.Route route;
    @RequiredExtra String start_location;
    @RequiredExtra String end_location;
    /**
     * Chooses the header icon (0 car, 1 bus, anything else walking); 1 also turns on transit
     * icons, drops steps from the list and picks DetailStepAdapter.
     */
    @RequiredExtra int type;
    @RequiredExtra String duration_distance;

    public BaiduEventRouteDetailActivity(){
        coordinateConverter.from(CoordinateConverter.CoordType.COMMON);
    }

    @Override
    public void onReceiveLocation(BDLocation location) {
        // A zero latitude or longitude is treated as no fix; mapView is null after onDestroy, so a
        // late callback draws nothing.
        if (location.getLatitude() != 0 && location.getLongitude() != 0 && mapView != null) {
            // The marker and the circle are always created together, so checking one is enough to
            // remove both before redrawing.
            if (locationMarker != null) {
                locationMarker.remove();
                accuracyCircle.remove();
            }
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            // The raw, unconverted fix is stored; requestLocation converts it again whenever it
            // uses it.
            IxrariaApp.lastLocation = latLng;
            coordinateConverter.coord(latLng);
            latLng = coordinateConverter.convert();
            // The accuracy radius is truncated to whole units, e.g. 35.7 becomes 35.
            accuracyCircle = baiduMap.addOverlay(new CircleOptions().center(latLng).fillColor(fillColor).radius((int) location.getRadius()));
            MarkerOptions options = new MarkerOptions().position(latLng).anchor(0.5f, 0.5f).icon(BitmapDescriptorFactory.fromResource(R.drawable.current_location));
            locationMarker = baiduMap.addOverlay(options);
            // Only the first fix after a request moves the camera; later fixes just redraw the
            // marker.
            if (pendingLocate) {
                baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(latLng, 18));
                pendingLocate = false;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_route_detail);
        fillColor = getResources().getColor(R.color.map_my_location_overlay);
        pixelDensity = getResources().getDisplayMetrics().density;
        int walkColor = getResources().getColor(R.color.green_button);
        int rideColor = getResources().getColor(R.color.main_theme);
        ViewInjector.injectActivity(this);
        setupToolbar(toolbar);
        // Joins, with an arrow between them, the titles that RouteStepTitleFunction gives for the
        // steps that pass RouteStepTitlePredicate.
        String title = com.google.common.base.Joiner.on(" \u2192 ").join(com.google.common.collect.Iterables.transform(com.google.common.collect.Iterables.filter(Arrays.asList(route.steps),
                new RouteStepTitlePredicate(this)),
                new RouteStepTitleFunction(this)));
        route_title.setText(title);
        route_brief.setText(duration_distance);
        route_icon.setImageResource(
                type == 0 ? R.drawable.ic_directions_car_grey600 :
                type == 1 ? R.drawable.ic_directions_bus_grey600 :
                R.drawable.ic_directions_walk_grey600
        );
        // Inflated against route_list without attaching, so the list's layout params apply; they
        // are added as header and footer below.
        View headerView = getLayoutInflater().inflate(R.layout.activity_event_route_detail_header, route_list, false);
        View footerView = getLayoutInflater().inflate(R.layout.activity_event_route_detail_footer, route_list, false);
        ((TextView) headerView.findViewById(R.id.text)).setText(start_location);
        ((TextView) footerView.findViewById(R.id.text)).setText(end_location);
        mapView = new MapView(this);
        // Inserted at index 0 so the map sits underneath the frame's other children.
        frame.addView(mapView, 0);
        mapView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mapView.getMap().getUiSettings().setRotateGesturesEnabled(false);
        mapView.getMap().getUiSettings().setOverlookingGesturesEnabled(false);
        mapView.showZoomControls(false);
        baiduMap = mapView.getMap();
        coordinateConverter.coord(new LatLng(route.start.lat, route.start.lng));
        baiduMap.addOverlay(new MarkerOptions().position(coordinateConverter.convert()).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_start)));
        coordinateConverter.coord(new LatLng(route.end.lat, route.end.lng));
        baiduMap.addOverlay(new MarkerOptions().position(coordinateConverter.convert()).icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_end)));
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (RouteList.Route.Step step : route.steps) {
            // Steps typed "WALKING" or "WAKLING" get a 3dp line in walkColor; every other step
            // gets 5dp in rideColor. At density 2.0 that is 6px against 10px.
            baiduMap.addOverlay(new PolylineOptions().width(step.type.equals("WALKING") || step.type.equals("WAKLING") ? (int)(3 * pixelDensity) : (int)(5 * pixelDensity)).color(
                    step.type.equals("WALKING") || step.type.equals("WAKLING") ? walkColor : rideColor
            ).points(step.toLatLngs()));
            // Both ends of every step go into the bounds so the camera can show the whole route;
            // the converted start point is reused for the transit icon.
            coordinateConverter.coord(new LatLng(step.start.lat, step.start.lng));
            LatLng latLng = coordinateConverter.convert();
            builder.include(latLng);
            int res_id = RoutePlanner.iconForType(step.type);
            // Icons appear only for type 1, and only when iconForType returns a nonzero resource.
            if (type == 1 && res_id != 0) {
                baiduMap.addOverlay(new MarkerOptions().position(latLng).anchor(0.5f, 0.5f).icon(BitmapDescriptorFactory.fromResource(res_id)));
            }
            coordinateConverter.coord(new LatLng(step.end.lat, step.end.lng));
            builder.include(coordinateConverter.convert());
        }
        LatLngBounds bounds = builder.build();
        // Fitting the bounds is posted to run later on the UI thread rather than now, while the
        // map view has only just been added.
        mapView.post(new EventRouteDetailBoundsRunnable(this, bounds));
        // Filtering happens after drawing, so for type 1 the excluded steps still show on the map
        // but are missing from the list and its adapter.
        if (type == 1) {
            route.steps = com.google.common.collect.Iterables.toArray(com.google.common.collect.Iterables.filter(Arrays.asList(route.steps), new RouteStepNotWalkingPredicate(
                    this)), RouteList.Route.Step.class);
        }
        // Header and footer are added before setAdapter, which older ListView versions require.
        route_list.addHeaderView(headerView);
        route_list.addFooterView(footerView);
        route_list.setAdapter(type == 1 ? new DetailStepAdapter(route, this) : new SimpleStepAdapter(route, this));
        locationClient = new LocationClient(getApplicationContext());
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        // Asks for a new fix every 10000 ms, i.e. every 10 seconds.
        option.setScanSpan(10000);
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        locationClient.setLocOption(option);
        // Registered here but not started; onResume starts the client, so no fix arrives before
        // the activity is visible.
        locationClient.registerLocationListener(this);
    }

    /**
     * Uses the last fix, possibly one from another screen since it is kept on IxrariaApp, and
     * zooms to level 18; with no fix it shows a toast and leaves pendingLocate for
     * onReceiveLocation.
     */
    public void requestLocation(View view) {
        if (IxrariaApp.lastLocation != null) {
            coordinateConverter.coord(IxrariaApp.lastLocation);
            baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(coordinateConverter.convert(), 18));
        } else {
            Toast.makeText(this, R.string.requesting_location, Toast.LENGTH_SHORT).show();
            pendingLocate = true;
        }
    }

    public void toggleDetail(View view) {
        String expand = getString(R.string.expand_route_detail);
        String collapse = getString(R.string.collapse_route_detail);
        // The direction is decided from the button's current label, so the label doubles as the
        // expanded or collapsed state.
        if (toggle.getText().toString().equals(expand)) {
            toggle.setText(collapse);
            // Both directions run a 0 to 1 value over 500 ms with deceleration; the listener turns
            // that fraction into the actual expand or collapse.
            ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addUpdateListener(new RouteListExpandListener(this));
            animator.setDuration(500).start();
        } else {
            toggle.setText(expand);
            ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addUpdateListener(new RouteListCollapseListener(this));
            animator.setDuration(500).start();
        }
    }

    @Override
    protected void onPause() {
        // Location updates stop before the map pauses, so no fix is drawn onto a paused map.
        locationClient.stop();
        mapView.onPause();
        super.onPause();
        com.umeng.analytics.MobclickAgent.onPageEnd(getLocalClassName());
    }

    @Override
    protected void onResume() {
        mapView.onResume();
        locationClient.start();
        super.onResume();
        com.umeng.analytics.MobclickAgent.onPageStart(getLocalClassName());
    }

    @Override
    protected void onDestroy() {
        mapView.onDestroy();
        // Cleared after destroying so onReceiveLocation's null check skips any fix that still
        // comes in.
        mapView = null;
        super.onDestroy();
    }
}
