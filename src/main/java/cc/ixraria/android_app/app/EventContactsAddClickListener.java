/*
 * Starts the contact editor with request code 0. EditContactItemClickListener later finishes that
 * editor with an OK result carrying the picked name and phone.
 */
package cc.ixraria.android_app.app;

import android.content.Intent;
import android.view.View;

class EventContactsAddClickListener implements View.OnClickListener {
	final EventContactsActivity activity;
	
	EventContactsAddClickListener(EventContactsActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		activity.startActivityForResult(new Intent(activity, EditContactActivity.class), 0);

	}
}
