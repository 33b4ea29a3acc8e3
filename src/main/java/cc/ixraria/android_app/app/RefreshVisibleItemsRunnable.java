/*
 * Clears the fragment's selection, then re-binds the view holder of each row on screen, with
 * animation, to the event at the same list position.
 */
package cc.ixraria.android_app.app;

import android.view.View;

class RefreshVisibleItemsRunnable implements Runnable {
    final ItineraryDetailFragment.ItineraryAdapter holder;

    RefreshVisibleItemsRunnable(ItineraryDetailFragment.ItineraryAdapter itineraryAdapter) {
        holder = itineraryAdapter;
    }

    @Override
    public void run() {
        holder.fragment.selectedPositions.clear();
        holder.fragment.selectionActive = false;
        int index = holder.fragment.schedule_list.getFirstVisiblePosition();
        int n = holder.fragment.schedule_list.getChildCount();
        ItineraryDetailFragment.BaseViewHolder viewHolder;
        View itemView;
        // Child i shows event firstVisible + i; for example, if position 4 is first visible, child
        // 0 gets event 4. Every child must hold a content_frame tagged with its holder.
        for (int i = 0; i < n; ++i) {
            itemView = holder.fragment.schedule_list.getChildAt(i).findViewById(R.id.content_frame);
            viewHolder = (ItineraryDetailFragment.BaseViewHolder) itemView.getTag();
            viewHolder.animateBind(holder.fragment.events.get(i + index));
        }
    }
}
