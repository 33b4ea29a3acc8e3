/*
 * Feeds EventTravellersActivity's list from the travellers array of its sub-itinerary, reusing
 * ItineraryTravellersActivity's row layout and view holder. Rows are recycled, so every call to
 * getView rewrites each field it touches.
 */
package cc.ixraria.android_app.app;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cc.ixraria.android_app.app.inject.ViewInjector;
import cc.ixraria.android_app.app.json.Itinerary;

/**
 * One row per traveller of the activity's sub-itinerary, laid out like the itinerary's traveller
 * rows: nickname over username, or the username alone.
 */
class TravellersAdapter extends BaseAdapter {
    final EventTravellersActivity activity;
    final Itinerary.Traveller[] travellers;

    TravellersAdapter(EventTravellersActivity activity) {
        this.activity = activity;
        // The array is read once here. If the activity later assigns a different array to
        // subItinerary.travellers, this adapter keeps showing the old one.
        this.travellers = activity.subItinerary.travellers;
    }

    @Override
    public int getCount() {
        return travellers.length;
    }

    @Override
    public Object getItem(int position) {
        return travellers[position];
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not stay stable if the array changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The holder passed in is expected to end up as the view's tag, and the cast below
            // relies on that for new and recycled rows alike.
            convertView = ViewInjector.inflateView(activity, parent, R.layout.activity_itinerary_travellers_item,
                    new ItineraryTravellersActivity.TravellerViewHolder());
        }
        ItineraryTravellersActivity.TravellerViewHolder holder =
                (ItineraryTravellersActivity.TravellerViewHolder) convertView.getTag();
        Itinerary.Traveller traveller = travellers[position];
        if (traveller.nickname == null) {
            holder.name.setText(traveller.username);
            // Visibility is set in both branches because a recycled row may come from the other
            // case.
            holder.email.setVisibility(View.GONE);
        } else {
            holder.name.setText(traveller.nickname);
            holder.email.setText(traveller.username);
            holder.email.setVisibility(View.VISIBLE);
        }
        // The placeholder is set first, so a recycled row never keeps the previous traveller's
        // avatar, whether the new one is still loading or missing.
        holder.head.setImageResource(R.drawable.invite_user);
        if (!TextUtils.isEmpty(traveller.avatar)) {
            IxrariaApp.instance.loadImage(traveller.avatar, holder.head, R.drawable.invite_user);
        }
        return convertView;
    }
}
