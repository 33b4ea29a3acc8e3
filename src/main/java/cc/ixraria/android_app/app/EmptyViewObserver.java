/*
 * Adapter observer that shows the fragment's empty view whenever a data change leaves the adapter
 * with no items.
 */
package cc.ixraria.android_app.app;

import android.database.DataSetObserver;
import android.view.View;

class EmptyViewObserver extends DataSetObserver {
    final ItineraryDetailFragment fragment;

    EmptyViewObserver(ItineraryDetailFragment itineraryDetailFragment) {
        fragment = itineraryDetailFragment;
    }

    @Override
    public void onChanged() {
        // This only ever shows the view. A change that leaves items in place does not touch
        // visibility, and LoadMoreListener is one place that sets it back to GONE.
        if (fragment.adapter.getCount() == 0) {
            fragment.empty_view.setVisibility(View.VISIBLE);
        }
    }
}
