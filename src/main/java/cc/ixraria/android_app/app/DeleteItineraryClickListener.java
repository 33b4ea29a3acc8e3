/*
 * Confirm callback for deleting the current itinerary. The positive button starts
 * DeleteItineraryTask with the itinerary's id and resource URI.
 */
package cc.ixraria.android_app.app;

class DeleteItineraryClickListener extends com.afollestad.materialdialogs.MaterialDialog.ButtonCallback {
    final ItineraryDetailFragment fragment;

    DeleteItineraryClickListener(ItineraryDetailFragment itineraryDetailFragment) {
        fragment = itineraryDetailFragment;
    }

    @Override
    public void onPositive(com.afollestad.materialdialogs.MaterialDialog dialog) {
        // The itinerary is read when the button is pressed, so it must not be null by then.
        fragment.new DeleteItineraryTask(fragment.itinerary.id, fragment.itinerary.resource_uri).execute();
    }
}
