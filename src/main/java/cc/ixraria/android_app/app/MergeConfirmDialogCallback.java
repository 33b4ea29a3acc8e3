package cc.ixraria.android_app.app;

import android.widget.TextView;

/**
 * Starts the merge with the selected ids, the typed name and the target id from idView's tag.
 */
class MergeConfirmDialogCallback extends com.afollestad.materialdialogs.MaterialDialog.ButtonCallback {

	final MergeItineraryActivity activity;
	final TextView nameField;
	final TextView idView;

	MergeConfirmDialogCallback(MergeItineraryActivity act, TextView t, TextView iv) {
		activity = act;
		nameField = t;
		idView = iv;
	}

	@Override
	public void onPositive(com.afollestad.materialdialogs.MaterialDialog dialog) {
		// confirm the merge; with no destination picked (no tag) there is nothing to merge into
		if (idView.getTag() == null) {
			return;
		}
		activity.new MergeTask(
			activity.selectedIds,
			nameField.getText().toString(),
			(Integer) idView.getTag())
			.execute(new Void[0]);
	}
}
