/*
 * Shows the itinerary's points on a map and opens the matching editor or detail page when the map
 * reports a selection. onCreate chooses one of two map fragments by is_china_city and gives it
 * eventList. The fragment calls back through MapEventListener. The static intent builders copy the
 * trip extras along with the selection, so the same pages open with the same data from either
 * screen.
 */
package cc.ixraria.android_app.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import cc.ixraria.android_app.app.inject.InjectView;
import cc.ixraria.android_app.app.inject.RequiredExtra;
import cc.ixraria.android_app.app.inject.ViewInjector;
import cc.ixraria.android_app.app.json.Itinerary;

import java.util.ArrayList;
import java.util.Date;

public class ItineraryMapActivity extends SuperActivity implements ItineraryMapFragment.MapEventListener {
    @InjectView
    Toolbar toolbar;
    @RequiredExtra
    boolean is_china_city;
    @RequiredExtra
    ArrayList<ItineraryMapFragment.PointInfo> eventList;
    @RequiredExtra
    int itinerary;
    @RequiredExtra
    Date start_date;
    @RequiredExtra
    String dest_city;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_event_map);
        ViewInjector.injectActivity(this);

        setSupportActionBar(toolbar);
        // Both map fragments receive the same eventList, and replace keeps a single fragment in
        // the header container.
        getSupportFragmentManager().beginTransaction().replace(R.id.header, is_china_city ? ItineraryBaiduMapFragment.newInstance(eventList) :
                ItineraryOSMFragment.newInstance(eventList)).commit();
    }

    @Override
    public void onCustomPlaceSelected(String name, String address, double lat, double lng) {
        startActivity(customPlaceIntent(this, itinerary, start_date, is_china_city, dest_city, name, address, lat, lng));
    }

    /** The custom-activity editor for a picked place, with the trip extras (also EventMapActivity's). */
    static Intent customPlaceIntent(Context context, int itinerary, Date start_date, boolean is_china_city,
            String dest_city, String name, String address, double lat, double lng) {
        // Only the place, address and coordinates are set; the other CustomActivity fields keep
        // their defaults.
        Itinerary.CustomActivity customActivity = new Itinerary.CustomActivity();
        customActivity.activity_place = name;
        customActivity.activity_address = address;
        customActivity.activity_lat = lat;
        customActivity.activity_lng = lng;
        return new Intent(context, EditCustomActivity.class).
                putExtra("itinerary", itinerary).putExtra("start_date", start_date).
                putExtra("is_china_city", is_china_city).putExtra("dest_city", dest_city).
                putExtra("old", customActivity);
    }

    @Override
    public void onEventSelected(String resource_uri) {
        startActivity(eventIntent(this, itinerary, start_date, is_china_city, dest_city, resource_uri));
    }

    /** The event page of a selected event, with the trip extras (also EventMapActivity's). */
    static Intent eventIntent(Context context, int itinerary, Date start_date, boolean is_china_city,
            String dest_city, String resource_uri) {
        // The itinerary id goes under the key itineraryId here, but under itinerary in
        // customPlaceIntent.
        return new Intent(context, EventDetailActivity.class).
                putExtra("is_china_city", is_china_city).putExtra("itineraryId", itinerary).
                putExtra("start_date", start_date).putExtra("dest_city", dest_city).putExtra("resource_uri", resource_uri);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The analytics page name is the class's simple name, fixed in code, whereas the other
        // screens use getLocalClassName.
        com.umeng.analytics.MobclickAgent.onPageStart(ItineraryMapActivity.class.getSimpleName());
    }

    @Override
    protected void onPause() {
        super.onPause();
        com.umeng.analytics.MobclickAgent.onPageEnd(ItineraryMapActivity.class.getSimpleName());
    }
}
