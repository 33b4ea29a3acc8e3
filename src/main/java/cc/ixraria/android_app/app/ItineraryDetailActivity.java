/*
 * Hosts ItineraryDetailFragment and passes it the intent's extras. When the activity is launched
 * to handle a custom calendar event, it first reads the event's app uri and rejects any scheme or
 * host other than the expected ones. It then copies path segments into the id and view_event
 * extras before the fragment is built, so the fragment sees them as ordinary extras. Activity
 * results are forwarded to the share service's SSO handler for the request code, if there is one.
 */
package cc.ixraria.android_app.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v7.widget.Toolbar;
import android.view.View;

import cc.ixraria.android_app.app.inject.InjectView;
import cc.ixraria.android_app.app.inject.ViewInjector;
import cc.ixraria.android_app.app.util.ShareHelper;

import java.util.List;

public class ItineraryDetailActivity extends SuperActivity {
    @InjectView
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        getWindow().setBackgroundDrawableResource(R.color.detail_background);

        Intent intent = getIntent();
        // Opened from a calendar event: take the itinerary and event out of the event's uri
        if (intent.getAction() != null && intent.getAction().equals("android.provider.calendar.action.HANDLE_CUSTOM_EVENT")) {
            Uri uri = Uri.parse(intent.getStringExtra(CalendarContract.EXTRA_CUSTOM_APP_URI));
            if (!uri.getScheme().equals("ixraria") || !uri.getHost().equals("view_event"))
                throw new RuntimeException("Unsupported uri " + uri.toString());
            // For example, the path /12/x/34 gives id "12" and view_event "34"; the second segment
            // is ignored, and fewer than three segments throws.
            List<String> params = uri.getPathSegments();
            getIntent().putExtra("id", params.get(0));
            getIntent().putExtra("view_event", params.get(2));
        }
        setContentView(R.layout.activity_itinerary_detail);
        ViewInjector.injectActivity(this);

        setSupportActionBar(toolbar);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,
                ItineraryDetailFragment.newInstance(getIntent().getExtras())).commit();
    }

    public void gotoWeather(View view) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        com.umeng.socialize.sso.UMSsoHandler ssoHandler = ShareHelper.socialService.getConfig().getSsoHandler(requestCode);
        if (ssoHandler != null)
            ssoHandler.authorizeCallBack(requestCode, resultCode, intent);
    }
}
