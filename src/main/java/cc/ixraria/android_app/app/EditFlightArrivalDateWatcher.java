/*
 * Updates the flight arrival date after each edit of a watched date field. The new text is parsed
 * with the activity's dateFormat into a GMT+8 calendar, one day is added when departDateChanged is
 * set, and the result is written into the arrival field. Text that cannot be parsed is reported to
 * analytics and leaves the arrival field unchanged.
 */
package cc.ixraria.android_app.app;

import android.text.Editable;
import android.text.TextWatcher;

import java.text.ParseException;
import java.util.Calendar;
import java.util.TimeZone;

class EditFlightArrivalDateWatcher implements TextWatcher {
	final EditFlightActivity activity;
	
	EditFlightArrivalDateWatcher(EditFlightActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before,
			int count) {}

	@Override
	public void afterTextChanged(Editable s) {
		try {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeZone(TimeZone.getTimeZone("GMT+8"));
			calendar.setTime(activity.dateFormat.parse(s.toString()));
			
			if (activity.departDateChanged) {
				// Calendar.add rolls over month and year ends, so the last day of a month moves to
				// the first day of the next.
				calendar.add(Calendar.DAY_OF_MONTH, 1);
			}
			
			activity.form_flight_arrival_date.setText(activity.dateFormat.format(calendar.getTime()));
		} catch (ParseException e) {
			com.umeng.analytics.MobclickAgent.reportError(activity, e);
		}
	}
}
