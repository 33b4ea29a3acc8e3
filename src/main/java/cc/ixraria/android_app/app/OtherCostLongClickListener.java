/*
 * Long-pressing an other-cost row shows the full actionLabels menu and hands the choice to
 * OtherCostLongClickCallback.
 */
package cc.ixraria.android_app.app;

import com.afollestad.materialdialogs.MaterialDialog;

import android.view.View;

class OtherCostLongClickListener implements View.OnLongClickListener {
    final ItineraryCostActivity.CostAdapter adapter;
    final int position;
    final View.OnClickListener listener;

    OtherCostLongClickListener(ItineraryCostActivity.CostAdapter adapter,
                               int position, View.OnClickListener listener) {
        this.adapter = adapter;
        this.position = position;
        this.listener = listener;
    }

    @Override
    public boolean onLongClick(View v) {
        new MaterialDialog.Builder(adapter.activity).items(adapter.actionLabels)
                .itemsCallback(new OtherCostLongClickCallback(this)).show();
        // Returning true consumes the long press, so no ordinary click follows.
        return true;
    }
}
