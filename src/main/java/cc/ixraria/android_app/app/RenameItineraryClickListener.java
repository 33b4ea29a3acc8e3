/*
 * Positive-button handler of a rename dialog. It reads the view with id text from the dialog and
 * starts a RenameItineraryTask for the itinerary captured at construction.
 */
package cc.ixraria.android_app.app;

import android.widget.TextView;

import cc.ixraria.android_app.app.json.Itinerary;

class RenameItineraryClickListener extends com.afollestad.materialdialogs.MaterialDialog.ButtonCallback {
    final ItineraryDetailFragment fragment;
    final Itinerary itinerary;

    RenameItineraryClickListener(ItineraryDetailFragment itineraryDetailFragment, Itinerary itinerary) {
        fragment = itineraryDetailFragment;
        this.itinerary = itinerary;
    }

    @Override
    public void onPositive(com.afollestad.materialdialogs.MaterialDialog dialog) {
        // The text is taken as typed, with no trimming and no empty check, so an empty entry is
        // sent as well.
        final String label = ((TextView)dialog.findViewById(R.id.text)).getText().toString();
        // The typed text serves as both description and label. The itinerary is the one captured
        // at construction.
        new RenameItineraryTask(this, itinerary.resource_uri, label, label).execute();
    }
}
