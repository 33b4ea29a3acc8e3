/*
 * Handles the list's pull-to-load-more gesture by rebuilding the event list with history included.
 * It counts events before and after buildEvents and reports the difference to the list. If history
 * added entries, it turns off further pulls. It then shifts the selected positions by that
 * difference so they still point at the same events.
 */
package cc.ixraria.android_app.app;

import android.util.SparseBooleanArray;
import android.view.View;

import cc.ixraria.android_app.app.view.PullToLoadMoreListView;

class LoadMoreListener implements PullToLoadMoreListView.OnLoadMoreListener {
    final ItineraryDetailFragment fragment;

    LoadMoreListener(ItineraryDetailFragment itineraryDetailFragment) {
        fragment = itineraryDetailFragment;
    }

    @Override
    public void onLoadMore(PullToLoadMoreListView pullToLoadMoreListView) {
        // With no itinerary there is nothing to rebuild, so the pull is completed with zero new
        // rows.
        if (fragment.itinerary == null)  {
            fragment.schedule_list.onLoadMoreComplete(0);
            return;
        }
        com.umeng.analytics.MobclickAgent.onEvent(IxrariaApp.instance, "PullToLoadMore");
        int old_count = fragment.events.size();
        fragment.events.clear();
        fragment.view_history = true;
        // The setting is mirrored into the fragment's arguments, so it is kept when the fragment
        // is re-created.
        fragment.getArguments().putBoolean("view_history", true);
        fragment.buildEvents(fragment.itinerary);
        fragment.adapter.notifyDataSetChanged();
        // Example: 5 events before and 8 after gives added_count 3, and a selection at position 2
        // moves to 5.
        int added_count = fragment.events.size() - old_count;
        if (added_count > 0) {
            fragment.schedule_list.setPullEnabled(false);
        } else {
            // If history added nothing, the flag is reverted and pulling stays enabled.
            fragment.view_history = false;
            fragment.getArguments().putBoolean("view_history", false);
        }
        fragment.schedule_list.onLoadMoreComplete(added_count);
        // Shift the selection by the number of history entries prepended to the list
        SparseBooleanArray selectedPositions = new SparseBooleanArray();
        for (int i = 0; i < fragment.selectedPositions.size(); ++i) {
            selectedPositions.put(fragment.selectedPositions.keyAt(i) + added_count, fragment.selectedPositions.valueAt(i));
        }
        fragment.selectedPositions = selectedPositions;
        if (fragment.events.size() > 0) {
            fragment.empty_view.setVisibility(View.GONE);
        }
    }
}
