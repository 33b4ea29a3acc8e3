package cc.ixraria.android_app.app;

import android.view.View;

/**
 * Passes the chosen item index to handleChoice, together with the row's position and click
 * listener.
 */
class CostLongClickCallback implements com.a.a.c_2.c_3 {
    final CostLongClickListener parent;

    CostLongClickCallback(CostLongClickListener owner) {
        parent = owner;
    }

    @Override
    public void a(com.a.a.c_2 dialog, View itemView, int which, CharSequence text) {
        parent.adapter.activity.handleChoice(parent.position, parent.listener, which);
    }
}
