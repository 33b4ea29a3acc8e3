/*
 * Keeps the cost adapter's sub-itinerary list in step with its data. Whether the data changes or
 * is invalidated, the list is emptied and rebuilt by loadSubItineraries.
 */
package cc.ixraria.android_app.app;

import android.database.DataSetObserver;

class CostAdapterObserver extends DataSetObserver {
    final ItineraryCostActivity.CostAdapter adapter;
    final ItineraryCostActivity activity;

    CostAdapterObserver(ItineraryCostActivity.CostAdapter adapter, ItineraryCostActivity owner) {
        this.adapter = adapter;
        activity = owner;
    }

    @Override
    public void onChanged() {
        // Clearing first means the reload starts from an empty list rather than adding to stale
        // rows.
        adapter.subItineraries.clear();
        adapter.loadSubItineraries();
    }

    @Override
    public void onInvalidated() {
        adapter.subItineraries.clear();
        adapter.loadSubItineraries();
    }
}
