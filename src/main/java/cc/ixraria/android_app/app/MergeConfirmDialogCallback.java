package cc.ixraria.android_app.app;

import android.widget.TextView;

/**
 * Starts the merge with the selected ids, the typed name and the destination city id from
 * destinationView's tag.
 */
class MergeConfirmDialogCallback extends com.afollestad.materialdialogs.MaterialDialog.ButtonCallback {

	final MergeItineraryActivity activity;
	final TextView nameField;
	final TextView destinationView;

	MergeConfirmDialogCallback(MergeItineraryActivity act, TextView nameField, TextView destinationView) {
		activity = act;
		this.nameField = nameField;
		this.destinationView = destinationView;
	}

	@Override
	public void onPositive(com.afollestad.materialdialogs.MaterialDialog dialog) {
		// confirm the merge; with no destination picked (no tag) there is nothing to merge into
		if (destinationView.getTag() == null) {
			return;
		}
		activity.new MergeTask(
			activity.selectedIds,
			nameField.getText().toString(),
			(Integer) destinationView.getTag())
			.execute();
	}
}
