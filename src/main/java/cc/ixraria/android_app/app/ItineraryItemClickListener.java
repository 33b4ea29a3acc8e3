/*
 * Click handler for one row of the itinerary list, bound to a fixed adapter position. In selection
 * mode it toggles the row's selection; otherwise it opens the event. Each case logs its own
 * analytics event.
 */
package cc.ixraria.android_app.app;

import android.view.View;

class ItineraryItemClickListener implements View.OnClickListener {
    final ItineraryDetailFragment.ItineraryAdapter holder;
    /**
     * The position is captured when the listener is made, so it is only right while this row's
     * binding is current.
     */
    final int position;
    final ItineraryDetailFragment.BaseViewHolder viewHolder;

    ItineraryItemClickListener(ItineraryDetailFragment.ItineraryAdapter itineraryAdapter, int pos, ItineraryDetailFragment.BaseViewHolder baseViewHolder) {
        holder = itineraryAdapter;
        position = pos;
        viewHolder = baseViewHolder;
    }

    @Override
    public void onClick(View v) {
        if (holder.fragment.selectionActive) {
            com.umeng.analytics.MobclickAgent.onEvent(IxrariaApp.instance, "ItineraryListOnClickSelection");
            // The holder's current selected flag is passed along with the event, and the fragment
            // sets the new state.
            holder.fragment.setEventSelected(holder.getEvent(position), viewHolder.isSelected());
        } else {
            com.umeng.analytics.MobclickAgent.onEvent(IxrariaApp.instance, "ItineraryListOnClick");
            holder.fragment.openEvent(holder.fragment.adapter.getEvent(position));
        }
    }
}
