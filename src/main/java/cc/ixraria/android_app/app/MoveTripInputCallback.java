/*
 * On the input dialog's positive button, reads the typed description from the view with id text
 * and starts a NewItineraryTask with it, even if the text is empty.
 */
package cc.ixraria.android_app.app;

import android.widget.TextView;

class MoveTripInputCallback extends com.afollestad.materialdialogs.MaterialDialog.ButtonCallback {

	final MoveTripToItineraryActivity activity;

	MoveTripInputCallback(MoveTripToItineraryActivity act) {
		activity = act;
	}

	@Override
	public void onPositive(com.afollestad.materialdialogs.MaterialDialog dialog) {
		// get entered text
		final String desc = ((TextView) dialog.findViewById(R.id.text))
			.getText().toString();
		// create the itinerary
		activity.new NewItineraryTask(activity, desc).execute();
	}
}
