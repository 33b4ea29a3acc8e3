/*
 * Shows a one-item menu when a sub-itinerary cost row is long-pressed; CostLongClickCallback
 * relays the choice back to the activity.
 */
package cc.ixraria.android_app.app;

import com.afollestad.materialdialogs.MaterialDialog;

import android.view.View;

class CostLongClickListener implements View.OnLongClickListener {
    final ItineraryCostActivity.CostAdapter adapter;
    final int position;
    final View.OnClickListener listener;

    CostLongClickListener(ItineraryCostActivity.CostAdapter adapter,
                          int position, View.OnClickListener listener) {
        this.adapter = adapter;
        this.position = position;
        this.listener = listener;
    }

    @Override
    public boolean onLongClick(View v) {
        // Only the first of actionLabels is offered here, while other-cost rows get the full list.
        new MaterialDialog.Builder(adapter.activity)
                .items(new String[]{adapter.actionLabels[0]})
                .itemsCallback(new CostLongClickCallback(this))
                .show();
        // Returning true consumes the long press, so no ordinary click fires after it.
        return true;
    }
}
