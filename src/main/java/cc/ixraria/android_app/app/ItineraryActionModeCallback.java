package cc.ixraria.android_app.app;

import android.view.Menu;
import android.view.MenuItem;

/**
 * Three callbacks only return true. The one taking just the action mode makes the fragment leave
 * selection mode.
 */
class ItineraryActionModeCallback implements android.support.v7.b.a_2.a_3 {
    final ItineraryDetailFragment fragment;

    ItineraryActionModeCallback(ItineraryDetailFragment itineraryDetailFragment) {
        fragment = itineraryDetailFragment;
    }

    @Override
    public boolean a(android.support.v7.b.a_2 actionMode, Menu menu) {
        return true;
    }

    @Override
    public boolean b(android.support.v7.b.a_2 actionMode, Menu menu) {
        return true;
    }

    @Override
    public boolean a(android.support.v7.b.a_2 actionMode, MenuItem menuItem) {
        return true;
    }

    @Override
    public void a(android.support.v7.b.a_2 actionMode) {
        fragment.exitSelectionMode();
    }
}
