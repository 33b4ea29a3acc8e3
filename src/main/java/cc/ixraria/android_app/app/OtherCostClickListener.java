/*
 * Opens the cost detail screen for an extra-cost row, sending its title, note, price, time as
 * epoch milliseconds, currency, and its index within the other costs.
 */
package cc.ixraria.android_app.app;

import android.content.Intent;
import android.view.View;

import java.util.Date;

class OtherCostClickListener implements View.OnClickListener {
    final ItineraryCostActivity.CostAdapter adapter;
    final int position;
    final ItineraryCostActivity.OtherCostList.OtherCost cost;

    OtherCostClickListener(ItineraryCostActivity.CostAdapter adapter,
                           int position, ItineraryCostActivity.OtherCostList.OtherCost cost) {
        this.adapter = adapter;
        this.position = position;
        this.cost = cost;
    }

    @Override
    public void onClick(View view) {
        // localId subtracts the sub-itinerary count, since other costs follow sub-itineraries in
        // the adapter: with 3 of them, row 5 gives 2. currencyList must already be loaded, and an
        // unknown currency name yields a null currency extra.
        adapter.activity.startActivityForResult(
                new Intent(adapter.activity, ItineraryCostDetailActivity.class)
                        .putExtra("localId", position - adapter.subItineraries.size())
                        .putExtra("title", cost.title)
                        .putExtra("description", cost.note)
                        .putExtra("cost", cost.price)
                        .putExtra("time", new Date(cost.time))
                        .putExtra("color", R.color.main_theme)
                        .putExtra("itinerary_id", adapter.activity.itineraryId)
                        .putExtra("currency", adapter.activity.currencyList.findByNameEn(cost.currency)),
                0
        );
    }
}
