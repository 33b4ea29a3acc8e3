/*
 * Opens the cost detail screen for one sub-itinerary row. The launching intent carries the row's
 * name, summary, start time, resource URI and theme colour, the given cost and currency, and the
 * activity's itinerary id.
 */
package cc.ixraria.android_app.app;

import android.content.Intent;
import android.view.View;

import cc.ixraria.android_app.app.json.Currency;
import cc.ixraria.android_app.app.json.Itinerary;

class CostDetailClickListener implements View.OnClickListener {
    final ItineraryCostActivity.CostAdapter adapter;
    final Itinerary.SubItinerary itinerary;
    /**
     * Amount shown for this row, captured when the listener is built rather than read from the
     * itinerary on click.
     */
    final double cost;
    final Currency currency;

    CostDetailClickListener(ItineraryCostActivity.CostAdapter adapter,
                            Itinerary.SubItinerary itinerary, double cost, Currency currency) {
        this.adapter = adapter;
        this.itinerary = itinerary;
        this.cost = cost;
        this.currency = currency;
    }

    @Override
    public void onClick(View view) {
        // Request code 0 sends the result back to the activity's onActivityResult. Unlike
        // OtherCostClickListener, no localId extra is sent, while resource_uri is.
        adapter.activity.startActivityForResult(
                new Intent(adapter.activity, ItineraryCostDetailActivity.class)
                        .putExtra("title", itinerary.getName())
                        .putExtra("description", itinerary.getSummary())
                        .putExtra("cost", cost)
                        .putExtra("time", itinerary.getStartTime())
                        .putExtra("resource_uri", itinerary.resource_uri)
                        .putExtra("color", itinerary.getThemeColor())
                        .putExtra("itinerary_id", adapter.activity.itineraryId)
                        .putExtra("currency", currency),
                0
        );
    }
}
