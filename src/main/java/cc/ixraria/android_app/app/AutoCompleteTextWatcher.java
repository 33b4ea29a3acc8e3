/*
 * Restarts the autocomplete search whenever the query text changes, using the activity's shared
 * searchTask, progress view, adapter and result frame.
 */
package cc.ixraria.android_app.app;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import cc.ixraria.android_app.app.json.JsonTypedObject;

import java.lang.reflect.Array;

class AutoCompleteTextWatcher implements TextWatcher {

	final AutoCompleteActivity activity;

	AutoCompleteTextWatcher(AutoCompleteActivity act) {
		activity = act;
	}

	@Override
	public void beforeTextChanged(CharSequence s,
								  int start,
								  int count,
								  int after) {
		/* do nothing */
	}

	@Override
	public void onTextChanged(CharSequence s,
							  int start,
							  int before,
							  int count) {
		/* do nothing */
	}

	@Override
	public void afterTextChanged(Editable s) {
		// cancel previous search task
		if (activity.searchTask != null) {
			// Only one search runs at a time: the earlier task is cancelled and its spinner hidden
			// before anything else happens.
			activity.searchTask.cancel(true);
			activity.progress.setVisibility(View.GONE);
		}
		if (s.length() > 0) {
			activity.tearDownResultFrame(activity.result_frame);
			// Stale suggestions are cleared with an empty array whose runtime type is the
			// activity's item class.
			activity.adapter.items = (JsonTypedObject[]) Array.newInstance(
					activity.getItemClass(), 0);
			activity.searchTask = activity.createSearchTask();
			activity.searchTask.execute(s.toString());
		}
		else {
			// An empty query starts no search and brings the result frame back instead.
			activity.adapter.items = new JsonTypedObject[0];
			activity.setUpResultFrame(activity.result_frame);
		}
		activity.adapter.notifyDataSetChanged();
	}

}
