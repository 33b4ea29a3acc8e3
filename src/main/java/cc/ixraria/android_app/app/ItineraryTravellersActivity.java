/*
 * Lists the people on a cached itinerary: a first row for itinerary.user, then one row per
 * traveller, each built from a layout whose views are injected into a TravellerViewHolder. The
 * itinerary is looked up by the required itineraryId extra. invite opens InviteActivity with that
 * id, an invite URL built from the itinerary's invite_token, and its description.
 */
package cc.ixraria.android_app.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.ixraria.android_app.app.inject.InjectView;
import cc.ixraria.android_app.app.inject.RequiredExtra;
import cc.ixraria.android_app.app.inject.ViewInjector;
import cc.ixraria.android_app.app.json.Itinerary;

public class ItineraryTravellersActivity extends SuperActivity {
    @RequiredExtra
    int itineraryId;

    @InjectView
    LinearLayout travellsers_list;

    @InjectView
    Toolbar toolbar;

    Itinerary itinerary;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_itinerary_travellers);

        ViewInjector.injectActivity(this);

        setupToolbar(toolbar);

        // Stops before the cached itinerary is read when loadItinerariesFailed returns true.
        if (loadItinerariesFailed()) {
            finish();
            return;
        }

        itinerary = IxrariaApp.cachedItineraries.findItinerary(itineraryId);

        // The cast of getTag relies on inflateView storing the given holder as the view's tag. The
        // first row is the itinerary's user, shown with no email line.
        View itemView = ViewInjector.inflateView(this, travellsers_list, R.layout.activity_itinerary_travellers_item,
                new TravellerViewHolder());
        travellsers_list.addView(itemView);
        TravellerViewHolder holder = (TravellerViewHolder) itemView.getTag();

        holder.name.setText(itinerary.user);
        holder.email.setVisibility(View.GONE);

        for (Itinerary.Traveller traveller : itinerary.travellers) {
            itemView = ViewInjector.inflateView(this, travellsers_list, R.layout.activity_itinerary_travellers_item,
                    new TravellerViewHolder());
            travellsers_list.addView(itemView);
            holder = (TravellerViewHolder) itemView.getTag();

            // Without a nickname, the username is the name and the email line is hidden. With one,
            // the nickname is the name and the username goes in the email line.
            if (traveller.nickname == null) {
                holder.name.setText(traveller.username);
                holder.email.setVisibility(View.GONE);
            } else {
                holder.name.setText(traveller.nickname);
                holder.email.setText(traveller.username);
            }

            // Rows whose traveller has no avatar keep the head image from the layout. For the
            // signed-in user, the avatar URL stored in preferences replaces the one in the
            // itinerary data.
            if (traveller.avatar != null && !TextUtils.isEmpty(traveller.avatar)) {
                if (traveller.username.equals(this.username)) {
                    String avatarUrl = preferences.getString("avatar", null);
                    IxrariaApp.instance.loadImage(avatarUrl, holder.head, R.drawable.invite_user);
                } else {
                    IxrariaApp.instance.loadImage(traveller.avatar, holder.head, R.drawable.invite_user);
                }
            }
        }
    }

    public void invite(View view) {
        startActivity(new Intent(this, InviteActivity.class).putExtra("itineraryId", itineraryId)
                .putExtra("invite_url", "http://itinerary.example/i/" + itinerary.invite_token)
                .putExtra("description", itinerary.description));
    }

    /**
     * Its field names must match the view ids in the row layout for injection.
     */
    static class TravellerViewHolder {
        @InjectView
        ImageView head;
        @InjectView
        TextView name;
        @InjectView
        TextView email;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page analytics are keyed by the activity's local class name and paired with onPageEnd in
        // onPause.
        com.umeng.analytics.MobclickAgent.onPageStart(getLocalClassName());
    }

    @Override
    protected void onPause() {
        super.onPause();
        com.umeng.analytics.MobclickAgent.onPageEnd(getLocalClassName());
    }
}
