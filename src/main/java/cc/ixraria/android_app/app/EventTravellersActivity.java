/*
 * Shows the travellers of one event in an itinerary and offers an invite action. On each resume it
 * loads the itinerary from the in-memory cache, or else from the copy on disk. It then finds the
 * sub-itinerary that TravellersUriFilter accepts and binds a TravellersAdapter to the list. The
 * screen closes when either lookup fails. The invite menu item relies on that sub-itinerary being
 * set by onResume.
 */
package cc.ixraria.android_app.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import cc.ixraria.android_app.app.inject.RequiredExtra;
import cc.ixraria.android_app.app.inject.InjectView;
import cc.ixraria.android_app.app.inject.ViewInjector;
import cc.ixraria.android_app.app.util.CacheDirs;
import cc.ixraria.android_app.app.json.Itinerary;
import cc.ixraria.android_app.app.json.JsonTypedObject;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileReader;

public class EventTravellersActivity extends SuperActivity {
    @InjectView
    Toolbar toolbar;

    @RequiredExtra
    int itineraryId;

    @RequiredExtra
    String resource_uri;

    @InjectView
    ListView list;

    Itinerary itinerary;
    Itinerary.SubItinerary subItinerary;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_travellers);
        ViewInjector.injectActivity(this);
        setupToolbar(toolbar);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page timing starts here and ends in onPause, so each visit is timed from resume to
        // pause.
        MobclickAgent.onPageStart("EventTravellersActivity");
        if (IxrariaApp.cachedItineraries != null) {
            itinerary = IxrariaApp.cachedItineraries.findItinerary(itineraryId);
        } else {
            // fall back to the itinerary cached on disk
            try {
                // The disk copy is a file named by the itinerary id in the itinerary cache dir.
                // Any read or parse error leaves itinerary null, and the screen closes.
                File file = new File(CacheDirs.getItineraryDir(this), String.valueOf(itineraryId));
                itinerary = JsonTypedObject.fromJson(com.google.common.io.CharStreams.toString(new FileReader(file)), Itinerary.class);
            } catch (Exception e) {
            }
        }
        if (itinerary == null) {
            finish();
            return;
        } else {
            // find returns the given default, null, when no sub-itinerary matches instead of
            // throwing.
            subItinerary = com.google.common.collect.Iterables.find(itinerary.getAllSubItineraries(), new TravellersUriFilter(this), null);
            if (subItinerary == null) {
                finish();
                return;
            }
            list.setAdapter(new TravellersAdapter(this));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("EventTravellersActivity");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_event_travellers, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_add) {
            // Logs an analytics event before opening the invite screen.
            MobclickAgent.onEvent(this, "EventInvite");
            startActivity(new Intent(this, InviteActivity.class)
                    .putExtra("resource_uri", resource_uri)
                    .putExtra("invite_url", "https://trips.example" + subItinerary.getInvitePath())
                    .putExtra("share_title", subItinerary.getTitle(this))
                    .putExtra("share_message", subItinerary.getShareText(this)));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
