/*
 * Passes a long-press menu choice to the activity's handleChoice, along with the row position and
 * the row's click listener.
 */
package cc.ixraria.android_app.app;

import android.view.View;

class CostLongClickCallback implements com.afollestad.materialdialogs.MaterialDialog.ListCallback {
    final CostLongClickListener parent;

    CostLongClickCallback(CostLongClickListener owner) {
        parent = owner;
    }

    @Override
    public void onSelection(com.afollestad.materialdialogs.MaterialDialog dialog, View itemView, int which, CharSequence text) {
        // The menu holds one item, so which is 0.
        parent.adapter.activity.handleChoice(parent.position, parent.listener, which);
    }
}
