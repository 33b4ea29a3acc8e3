package cc.ixraria.android_app.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import cc.ixraria.android_app.app.inject.InjectView;
import cc.ixraria.android_app.app.inject.RequiredExtra;
import cc.ixraria.android_app.app.inject.ViewInjector;
import cc.ixraria.android_app.app.json.Itinerary;

import java.util.Date;

/**
 * Shows one event's place on a map and opens the nearby search around it. Picking a nearby place
 * opens the custom-activity editor with the trip extras.
 */
public class EventMapActivity extends SuperActivity implements ItineraryMapFragment.MapEventListener {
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

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_event_map);
        ViewInjector.injectActivity(this);

        setupToolbar(toolbar);
        // is_china_city picks the Baidu fragment or the OSM fragment, both in single-point mode.
        Fragment fragment = is_china_city ? ItineraryBaiduMapFragment.newInstance(pointInfo, true) :
                ItineraryOSMFragment.newInstance(pointInfo, true);
        mapFragment = (ItineraryMapFragment) fragment;
        getSupportFragmentManager().beginTransaction().replace(R.id.header, fragment).commit();
        // Posted, because the fragment is attached only once the transaction has run.
        toolbar.post(new CameraMoveRunnable(this));
    }

    @Override
    public void onCustomPlaceSelected(String name, String address, double lat, double lng) {
        // The picked place is passed as the "old" CustomActivity, so the editor opens prefilled
        // with name, address and coordinates.
        Itinerary.CustomActivity customActivity = new Itinerary.CustomActivity();
        customActivity.activity_place = name;
        customActivity.activity_address = address;
        customActivity.activity_lat = lat;
        customActivity.activity_lng = lng;
        startActivity(new Intent(this, EditCustomActivity.class).
                putExtra("itinerary", itinerary).putExtra("start_date", start_date).
                putExtra("is_china_city", is_china_city).putExtra("dest_city", dest_city).
                putExtra("old", customActivity));
    }

    @Override
    public void onEventSelected(String resource_uri) {
        startActivity(new Intent(this, EventDetailActivity.class).
                putExtra("is_china_city", is_china_city).putExtra("itineraryId", itinerary).
                putExtra("start_date", start_date).putExtra("dest_city", dest_city).putExtra("resource_uri", resource_uri));
    }

    @Override
    protected void onResume() {
        super.onResume();
        com.umeng.analytics.MobclickAgent.onPageStart(EventMapActivity.class.getSimpleName());
    }

    @Override
    protected void onPause() {
        super.onPause();
        com.umeng.analytics.MobclickAgent.onPageEnd(EventMapActivity.class.getSimpleName());
    }
}
