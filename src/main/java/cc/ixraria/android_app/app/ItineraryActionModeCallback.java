package cc.ixraria.android_app.app;

import android.view.Menu;
import android.view.MenuItem;

/**
 * Action mode callback for the itinerary list's selection mode. Its only effect is to end
 * selection in the fragment when the action mode is destroyed.
 */
class ItineraryActionModeCallback implements android.support.v7.view.ActionMode.Callback {
    final ItineraryDetailFragment fragment;

    ItineraryActionModeCallback(ItineraryDetailFragment itineraryDetailFragment) {
        fragment = itineraryDetailFragment;
    }

    @Override
    public boolean onCreateActionMode(android.support.v7.view.ActionMode actionMode, Menu menu) {
        // Returning true lets the action mode start. No menu items are inflated here, so this
        // callback adds none to the bar.
        return true;
    }

    @Override
    public boolean onPrepareActionMode(android.support.v7.view.ActionMode actionMode, Menu menu) {
        return true;
    }

    @Override
    public boolean onActionItemClicked(android.support.v7.view.ActionMode actionMode, MenuItem menuItem) {
        // Clicks are reported as handled, but no action is taken.
        return true;
    }

    @Override
    public void onDestroyActionMode(android.support.v7.view.ActionMode actionMode) {
        // This runs however the mode ends, including the back button, so selection state is
        // cleared in every case.
        fragment.exitSelectionMode();
    }
}
