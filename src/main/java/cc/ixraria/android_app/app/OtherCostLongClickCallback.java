/*
 * Passes a choice from an other-cost row's menu to deleteOtherCost. It turns the adapter row into
 * an index among the other costs by subtracting the sub-itinerary count, so row 4 after 2
 * sub-itineraries gives 2.
 */
package cc.ixraria.android_app.app;

import android.view.View;

class OtherCostLongClickCallback implements com.afollestad.materialdialogs.MaterialDialog.ListCallback {
    final OtherCostLongClickListener parent;

    OtherCostLongClickCallback(OtherCostLongClickListener owner) {
        parent = owner;
    }

    @Override
    public void onSelection(com.afollestad.materialdialogs.MaterialDialog dialog, View itemView,
                               int which, CharSequence text) {
        parent.adapter.activity.
                deleteOtherCost(parent.position - parent.adapter.subItineraries.size(),
                        parent.listener, which);
    }
}
