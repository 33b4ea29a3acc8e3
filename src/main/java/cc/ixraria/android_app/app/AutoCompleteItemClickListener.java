/*
 * Returns the suggestion the user taps to the autocomplete activity as its result, looking the
 * item up in the activity's adapter by list position.
 */
package cc.ixraria.android_app.app;

import android.view.View;
import android.widget.AdapterView;

class AutoCompleteItemClickListener implements android.widget.AdapterView.OnItemClickListener {

	final AutoCompleteActivity activity;

	AutoCompleteItemClickListener(AutoCompleteActivity act) {
		activity = act;
	}

	@Override
	public void onItemClick(AdapterView<?> parent,
	                        View view,
	                        int position,
	                        long id) {
		activity.returnResult(activity.adapter.getItemAt(position));
	}
}
