/*
 * Click handler for the flight form's depart date field: it opens the activity's date picker for
 * that field, then clears the field's focus.
 */
package cc.ixraria.android_app.app;

import android.view.View;

class CreateFlightDepartDateListener implements View.OnClickListener {
	final CreateFlightActivity activity;
	
	CreateFlightDepartDateListener(CreateFlightActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		activity.pickDate(activity.form_flight_depart_date);
		activity.form_flight_depart_date.clearFocus();
	}
}
