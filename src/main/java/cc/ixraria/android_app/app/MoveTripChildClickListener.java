/*
 * Handles a tap on a destination itinerary while moving a trip. It looks up the itinerary in the
 * activity's adapter and asks for confirmation in a dialog whose title names the trip and the
 * itinerary's description.
 */
package cc.ixraria.android_app.app;

import com.afollestad.materialdialogs.MaterialDialog;

import android.view.View;
import android.widget.ExpandableListView;

import cc.ixraria.android_app.app.json.Itinerary;

class MoveTripChildClickListener implements ExpandableListView.OnChildClickListener {

	final MoveTripToItineraryActivity activity;

	MoveTripChildClickListener(MoveTripToItineraryActivity act) {
		activity = act;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent,
			View view, int groupPosition, int childPosition, long id) {
		// user selected destination itinerary
		final Itinerary itin = activity.adapter.getItinerary(groupPosition, childPosition);
		// confirm move
		new MaterialDialog.Builder(activity)
			.title(activity.getString(
						R.string.dialog_move_trip_to_itinerary_confirm_title,
						activity.title,
						itin.description))
			.positiveText(R.string.dialog_ok)
			.negativeText(R.string.dialog_cancel)
			.callback(new MoveTripConfirmCallback(this, itin))
			.show();
		// Returning true consumes the click; the move itself waits for the dialog's positive
		// button.
		return true;
	}
}
