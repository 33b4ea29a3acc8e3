/*
 * Long-press handler for a list row. It logs an analytics event and passes the row's event and
 * current selected flag to setEventSelected, whether or not selection mode is already on.
 */
package cc.ixraria.android_app.app;

import android.view.View;

class ItineraryItemLongClickListener implements View.OnLongClickListener {
    final ItineraryDetailFragment.ItineraryAdapter holder;
    final int position;
    final ItineraryDetailFragment.BaseViewHolder viewHolder;

    ItineraryItemLongClickListener(ItineraryDetailFragment.ItineraryAdapter itineraryAdapter, int pos, ItineraryDetailFragment.BaseViewHolder baseViewHolder) {
        holder = itineraryAdapter;
        position = pos;
        viewHolder = baseViewHolder;
    }

    @Override
    public boolean onLongClick(View v) {
        com.umeng.analytics.MobclickAgent.onEvent(IxrariaApp.instance, "ItineraryListOnLongClick");
        holder.fragment.setEventSelected(holder.getEvent(position), viewHolder.isSelected());
        // Returning true consumes the long press, so the row's click listener does not also fire.
        return true;
    }
}
