package cc.ixraria.android_app.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import cc.ixraria.android_app.app.icon.RoutePlanner;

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

import java.io.File;
import java.util.Date;

/**
 * Shows one event's place on a map. Its menu opens the nearby search around the place, or plans
 * the transit routes from the device's location to it and opens the route overview. Picking a
 * nearby place opens the custom-activity editor with the trip extras.
 */
public class EventMapActivity extends SuperActivity implements ItineraryMapFragment.MapEventListener,
        BDLocationListener, RoutePlanner.OnRouteListener {
    @InjectView
    Toolbar toolbar;
    @RequiredExtra
    ItineraryMapFragment.PointInfo pointInfo;
    @RequiredExtra
    int itinerary;
    @RequiredExtra
    Date start_date;
    @RequiredExtra
    boolean is_china_city;
    @RequiredExtra
    String dest_city;

    ItineraryMapFragment mapFragment;
    LocationClient locationClient;
    // Set by the route action until the location client reports a fix.
    boolean routePending;
    // Names this event point's route cache files.
    String routeName;
    Date routeTime;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_event_map);
        ViewInjector.injectActivity(this);

        setupToolbar(toolbar);
        setTitle(pointInfo.location);
        // is_china_city picks the Baidu fragment or the OSM fragment, both in single-point mode.
        Fragment fragment = is_china_city ? ItineraryBaiduMapFragment.newInstance(pointInfo, true) :
                ItineraryOSMFragment.newInstance(pointInfo, true);
        mapFragment = (ItineraryMapFragment) fragment;
        getSupportFragmentManager().beginTransaction().replace(R.id.header, fragment).commit();
        routeName = (pointInfo.resource_uri + pointInfo.location).replace('/', '_');
        locationClient = new LocationClient(getApplicationContext());
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        // Asks again every 10 s until a fix comes.
        option.setScanSpan(10000);
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        locationClient.setLocOption(option);
        locationClient.registerLocationListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.event_map, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_nearby:
                // Posted, because the fragment is attached only once its transaction has run.
                toolbar.post(new NearbySearchRunnable(this));
                return true;
            case R.id.action_route:
                Toast.makeText(this, R.string.requesting_location, Toast.LENGTH_SHORT).show();
                routePending = true;
                locationClient.start();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onReceiveLocation(BDLocation location) {
        // A zero coordinate counts as no fix.
        if (location.getLatitude() == 0 || location.getLongitude() == 0 || !routePending)
            return;
        routePending = false;
        locationClient.stop();
        IxrariaApp.lastLocation = new LatLng(location.getLatitude(), location.getLongitude());
        // Planned afresh from here: the cached routes of this point may start elsewhere.
        for (int mode = 0; mode < 3; mode++)
            new File(RoutePlanner.routeCacheDir(this, itinerary), routeName + "_" + mode).delete();
        routeTime = new Date();
        RoutePlanner.create(this, itinerary, is_china_city, routeName, getString(R.string.my_location),
                pointInfo.location, Point.create(location.getLatitude(), location.getLongitude()),
                pointInfo.latLng, 1, routeTime).setListener(this).loadRoutes();
    }

    @Override
    public void onRouteReady(RouteList routes) {
        // The transit routes; the overview passes these extras on to the route list.
        startActivity(new Intent(this, is_china_city ? BaiduEventRouteActivity.class : OSMEventRouteActivity.class)
                .putExtra("routes", routes).putExtra("itinerary_id", itinerary)
                .putExtra("is_china_city", is_china_city).putExtra("time", routeTime)
                .putExtra("routeName", routeName));
    }

    @Override
    public void onCustomPlaceSelected(String name, String address, double lat, double lng) {
        startActivity(ItineraryMapActivity.customPlaceIntent(this, itinerary, start_date, is_china_city, dest_city,
                name, address, lat, lng));
    }

    @Override
    public void onEventSelected(String resource_uri) {
        startActivity(ItineraryMapActivity.eventIntent(this, itinerary, start_date, is_china_city, dest_city, resource_uri));
    }

    @Override
    protected void onResume() {
        super.onResume();
        com.umeng.analytics.MobclickAgent.onPageStart(EventMapActivity.class.getSimpleName());
    }

    @Override
    protected void onPause() {
        locationClient.stop();
        super.onPause();
        com.umeng.analytics.MobclickAgent.onPageEnd(EventMapActivity.class.getSimpleName());
    }
}
