/*
 * Item click handler for the contact picker list: it reads the name and phone text from the
 * clicked row's views and returns them, with the activity's contact extra, as an OK result. It
 * then finishes the activity, which ends the pick.
 */
package cc.ixraria.android_app.app;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

class EditContactItemClickListener implements android.widget.AdapterView.OnItemClickListener {
	final EditContactActivity activity;
	
	EditContactItemClickListener(EditContactActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		activity.setResult(Activity.RESULT_OK, new Intent()
			.putExtra("name", ((TextView) view.findViewById(R.id.name)).getText().toString())
			.putExtra("phone", ((TextView) view.findViewById(R.id.phone)).getText().toString())
			.putExtra("contact", activity.contact)
		);
		activity.finish();
	}
}
