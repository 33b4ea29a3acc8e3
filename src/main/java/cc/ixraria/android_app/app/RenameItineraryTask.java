/*
 * Itinerary update that also shows the new label as the action bar title of the hosting activity.
 * The base task gets the URI and the description; label is kept here only for the title.
 */
package cc.ixraria.android_app.app;

import cc.ixraria.android_app.app.json.Itinerary;

class RenameItineraryTask extends ItineraryDetailFragment.UpdateItineraryTask {
    final String label;
    final RenameItineraryClickListener parent;

    RenameItineraryTask(RenameItineraryClickListener renameItineraryClickListener, String tripUri, String description, String label) {
        // Outer-instance super call, required because the base task is an inner class of the
        // fragment.
        renameItineraryClickListener.fragment.super(tripUri, description);
        parent = renameItineraryClickListener;
        this.label = label;
    }

    @Override
    public void onPostExecute(Itinerary itinerary) {
        // The base handling runs first, and only then does the title change.
        super.onPostExecute(itinerary);
        // getActivity() is null once the fragment is detached, so the label step is skipped if the
        // fragment left during the rename.
        if (parent.fragment.getActivity() != null) {
            ((SuperActivity) parent.fragment.getActivity()).getSupportActionBar().setTitle(label);
        }
    }
}
