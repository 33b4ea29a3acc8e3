/*
 * Click handler for the train form's depart date field: it opens the activity's date picker for
 * that field, then clears the field's focus.
 */
package cc.ixraria.android_app.app;

import android.view.View;

class CreateTrainDepartDateListener implements View.OnClickListener {
	final CreateTrainActivity activity;
	
	CreateTrainDepartDateListener(CreateTrainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		activity.pickDate(activity.form_train_depart_date);
		activity.form_train_depart_date.clearFocus();
	}
}
