package cc.ixraria.android_app.app;

import android.view.View;

/**
 * Passes the chosen action and the cost index to deleteOtherCost.
 */
class OtherCostLongClickCallback implements com.a.a.c_2.c_3 {
    final OtherCostLongClickListener parent;

    OtherCostLongClickCallback(OtherCostLongClickListener owner) {
        parent = owner;
    }

    @Override
    public void a(com.a.a.c_2 dialog, View itemView,
                               int which, CharSequence text) {
        parent.adapter.activity.
                deleteOtherCost(parent.position - parent.adapter.subItineraries.size(),
                        parent.listener, which);
    }
}
