/*
 * Opens a list dialog of companion names when its view is clicked. A CompanionPickCallback then
 * reads this listener's items, values and label to write the picked entry back to the label.
 */
package cc.ixraria.android_app.app;

import com.afollestad.materialdialogs.MaterialDialog;

import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

class CompanionPickClickListener implements View.OnClickListener {

	final MergeItineraryActivity activity;
	final ArrayList items;
	final TextView label;
	final ArrayList values;

	CompanionPickClickListener(MergeItineraryActivity act,
			ArrayList names, TextView text, ArrayList keys) {
		activity = act;
		items = names;
		label = text;
		values = keys;
	}

	@Override
	public void onClick(View v) {
		new MaterialDialog.Builder(activity)
			.items((CharSequence[]) items.toArray(new String[items.size()]))
			.itemsCallback(new CompanionPickCallback(this))
			.show();
	}

}
