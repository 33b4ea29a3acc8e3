/*
 * Draws one route from a RouteList extra on a Baidu map and follows the device's location on the
 * same map. onCreate picks the route the duration comparator ranks lowest. It places start and end
 * markers, a polyline per step with walking steps styled apart, and step-type icons, then fits the
 * camera to all step endpoints. A LocationClient started in onResume and stopped in onPause
 * delivers fixes to onReceiveLocation, which redraws one position marker and accuracy circle.
 * Every coordinate passes through a shared converter from COMMON coordinates before it is drawn.
 * Three buttons forward the extras to RouteListActivity with a tab index.
 */
package cc.ixraria.android_app.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import cc.ixraria.android_app.app.icon.RoutePlanner;
import cc.ixraria.android_app.app.inject.InjectView;
import cc.ixraria.android_app.app.inject.RequiredExtra;
import cc.ixraria.android_app.app.inject.ViewInjector;
import cc.ixraria.android_app.app.json.RouteList;
import cc.ixraria.android_app.app.util.FormatUtils;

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
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.utils.CoordinateConverter;

import java.util.Arrays;

public class BaiduEventRouteActivity extends SuperActivity implements BDLocationListener {

    /**
     * Supplied as an intent extra and filled in by injection before onCreate uses it.
     */
    @RequiredExtra
    RouteList routes;

    MapView mapView = null;
    BaiduMap baiduMap = null;
    /**
     * Kept so the previous marker and circle can be removed before a new fix is drawn, which
     * leaves at most one of each on the map.
     */
    Overlay locationMarker;
    Overlay locationCircle;

    LocationClient locationClient;

    /**
     * Shared by every conversion in this class: each use sets coord and then calls convert, so the
     * two calls must stay adjacent.
     */
    CoordinateConverter coordConverter = new CoordinateConverter();

    public BaiduEventRouteActivity() {
        // The source type is set once here and holds for every later convert call.
        coordConverter.from(CoordinateConverter.CoordType.COMMON);
    }

    @Override
    public void onReceiveLocation(BDLocation location) {
        // A latitude or longitude of exactly 0 is treated as no fix. A null mapView means
        // onDestroy has run, so late callbacks draw nothing.
        if (location.getLatitude() != 0 && location.getLongitude() != 0 && mapView != null) {
            // Marker and circle are always assigned together below, so checking one is enough.
            if (locationMarker != null) {
                locationMarker.remove();
                locationCircle.remove();
            }
            // The raw fix is kept in the shared static and converted again each time it is drawn,
            // here and in requestLocation.
            IxrariaApp.lastLocation = new LatLng(
                    location.getLatitude(),
                    location.getLongitude()
            );
            coordConverter.coord(IxrariaApp.lastLocation);
            LatLng latLng = coordConverter.convert();
            locationCircle = baiduMap.addOverlay(
                    new CircleOptions()
                            .center(latLng)
                            .fillColor(accuracyColor)
                            .radius(((int) location.getRadius()))
            );
            locationMarker = baiduMap.addOverlay(
                    new MarkerOptions()
                            .position(latLng)
                            .anchor(0.5f, 0.5f)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.current_location))
            );
            // Set by requestLocation when no fix was known. The first fix then zooms to level 18
            // once and clears the flag.
            if (moveToLocationPending) {
                baiduMap.animateMapStatus(
                        MapStatusUpdateFactory.newLatLngZoom(latLng, 18));
                moveToLocationPending = false;
            }
        }
    }

    /**
     * Assigned in onCreate before any overlay uses it.
     */
    int accuracyColor;
    /**
     * Screen density, used to scale polyline widths from dp to pixels.
     */
    float density;
    @InjectView
    TextView route_duration;

    @InjectView
    View routes_suggest;

    @InjectView
    View routes_transit;

    @InjectView
    View routes_walking;

    boolean moveToLocationPending = false;

    @InjectView
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_route);
        accuracyColor =
                getResources().getColor(R.color.map_my_location_overlay);

        density = getResources().getDisplayMetrics().density;
        int colorGreenButton = getResources().getColor(R.color.green_button);
        int colorMainTheme = getResources().getColor(R.color.main_theme);

        ViewInjector.injectActivity(this);
        setupToolbar(toolbar);

        route_duration.setText(
                getString(R.string.route_duration_estimation,
                        FormatUtils.formatDuration(this, routes.duration))
        );

        // The map view is built in code and inserted at index 0 of the map container, so the
        // container's other children sit above it.
        mapView = new MapView(this);
        ((ViewGroup) findViewById(R.id.map)).addView(mapView, 0);
        mapView.setLayoutParams(
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                )
        );
        // Rotation and tilt (overlooking) gestures are turned off, so the map stays flat and
        // north-up.
        final UiSettings settings = mapView.getMap().getUiSettings();
        settings.setRotateGesturesEnabled(false);
        settings.setOverlookingGesturesEnabled(false);
        mapView.showZoomControls(false);
        baiduMap = mapView.getMap();

        final RouteList.Route fastestRoute = new BaiduRouteDurationComparator(this)
                .min(Arrays.asList(routes.routes));

        // A walking-only route swaps the transit and walking buttons
        if (
                fastestRoute.steps.length == 1 &&
                        (fastestRoute.steps[0].type.equals("WALKING") || fastestRoute.steps[0].type.equals("WAKLING"))
                ) {
            // The suggest button opens walking routes instead. Both views are detached before
            // either is re-added, because a view can have only one parent. Walking goes first in
            // transit's old parent, and transit is appended to walking's old parent.
            routes_suggest.setOnClickListener(
                    new WalkingRouteClickListener(this)
            );
            final ViewGroup transitParent = (ViewGroup)routes_transit.getParent();
            final ViewGroup walkingParent = (ViewGroup)routes_walking.getParent();
            transitParent.removeView(routes_transit);
            walkingParent.removeView(routes_walking);
            transitParent.addView(routes_walking, 0);
            walkingParent.addView(routes_transit);
        }

        // Start and end markers use the route's own endpoints, converted like every other point.
        coordConverter.coord(new LatLng(fastestRoute.start.lat, fastestRoute.start.lng));
        baiduMap.addOverlay(
                new MarkerOptions()
                        .position(coordConverter.convert())
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_start)));
        coordConverter.coord(new LatLng(fastestRoute.end.lat, fastestRoute.end.lng));
        baiduMap.addOverlay(
                new MarkerOptions()
                        .position(coordConverter.convert())
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_end)));

        // Bounds come only from each step's start and end points, not from the polyline vertices.
        final LatLngBounds.Builder builder = new LatLngBounds.Builder();

        for (RouteList.Route.Step step : fastestRoute.steps) {
            // "WALKING" and "WAKLING" steps get 3 dp green lines, and every other type gets 5 dp
            // in the theme colour. At density 2.0 that is 6 px against 10 px.
            baiduMap.addOverlay(
                    new PolylineOptions()
                            .width(step.type.equals("WALKING") || step.type.equals("WAKLING") ?
                                    (int) (3 * density) :
                                    (int) (5 * density)
                            )
                            .color(step.type.equals("WALKING") || step.type.equals("WAKLING") ?
                                    colorGreenButton :
                                    colorMainTheme)
                            .points(step.toLatLngs()));

            coordConverter.coord(new LatLng(step.start.lat, step.start.lng));
            LatLng latLng = coordConverter.convert();
            builder.include(latLng);

            // A resource id of 0 means the type has no icon, so no marker is added.
            int resId = RoutePlanner.iconForType(step.type);
            if (resId != 0) {
                baiduMap.addOverlay(
                        new MarkerOptions()
                                .position(latLng)
                                .anchor(0.5f, 0.5f)
                                .icon(BitmapDescriptorFactory.fromResource(resId))
                );
            }
            coordConverter.coord(new LatLng(step.end.lat, step.end.lng));
            builder.include(coordConverter.convert());
        }

        final LatLngBounds bounds = builder.build();

        // Posted to the map view's message queue, so the bounds are applied after onCreate returns
        // rather than during it.
        mapView.post(new EventRouteBoundsRunnable(this, bounds));

        locationClient = new LocationClient(getApplicationContext());
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        // Requests a fix every 10000 ms with GPS on. The client only starts in onResume.
        option.setScanSpan(10000);
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        locationClient.setLocOption(option);
        locationClient.registerLocationListener(this);
    }

    /**
     * Uses the last fix, which may come from another screen since it is a shared static. Otherwise
     * it shows a toast and waits for the next fix to zoom.
     */
    public void requestLocation(View view) {
        if (IxrariaApp.lastLocation != null) {
            coordConverter.coord(IxrariaApp.lastLocation);
            baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(
                    coordConverter.convert(),
                    18
            ));
        } else {
            Toast.makeText(BaiduEventRouteActivity.this, R.string.requesting_location, Toast.LENGTH_SHORT).show();
            moveToLocationPending = true;
        }
    }

    public void viewTransitRoutes(View view) {
        // All extras, routes included, are forwarded, with the tab set to pick the list
        // RouteListActivity opens on.
        final Bundle extras = getIntent().getExtras();
        // All extras, including the routes, are forwarded. The tab value is 1 here, 0 for drive
        // and 2 for walking.
        extras.putInt("tab", 1);
        startActivity(
                new Intent(this, RouteListActivity.class)
                    .putExtras(extras)
        );
    }

    public void viewDriveRoutes(View view) {
        final Bundle extras = getIntent().getExtras();
        extras.putInt("tab", 0);
        startActivity(
                new Intent(this, RouteListActivity.class)
                    .putExtras(extras)
        );
    }

    public void viewWalkingRoutes(View view) {
        final Bundle extras = getIntent().getExtras();
        extras.putInt("tab", 2);
        startActivity(
                new Intent(this, RouteListActivity.class)
                    .putExtras(extras)
        );
    }

    @Override
    protected void onPause() {
        // Location updates stop before the map pauses, and onResume restarts them in the reverse
        // order.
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
        // Cleared so that onReceiveLocation ignores any fix arriving after destruction.
        mapView = null;
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
