package cc.ixraria.android_app.app;

import android.view.View;

/**
 * Forwards every click to createTrip, no matter which view was clicked.
 */
class AddItineraryClickListener implements View.OnClickListener {
    final ItineraryDetailFragment fragment;

    AddItineraryClickListener(ItineraryDetailFragment itineraryDetailFragment) {
        fragment = itineraryDetailFragment;
    }

    @Override
    public void onClick(View view) {
        fragment.createTrip();
    }
}
