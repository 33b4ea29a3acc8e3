package cc.ixraria.android_app.app;

import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Opens a list of names; items and values are parallel lists indexed alike.
 */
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
		// A correctly sized array lets toArray fill it directly.
		final String[] items_a = new String[items.size()];
		new com.a.a.c_2.a_2(activity)
			.a((CharSequence[]) items.toArray(items_a))
			.a(new CompanionPickCallback(this))
			.b();
	}

}
