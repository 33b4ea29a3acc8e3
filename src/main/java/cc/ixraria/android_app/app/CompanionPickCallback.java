/*
 * Applies a choice from the companion list dialog: the shown name becomes the parent's label text,
 * and the key at the same index becomes its tag, so items and values must stay in the same order.
 */
package cc.ixraria.android_app.app;

import android.view.View;

class CompanionPickCallback implements com.afollestad.materialdialogs.MaterialDialog.ListCallback {

	final CompanionPickClickListener parent;

	CompanionPickCallback(CompanionPickClickListener containing) {
		parent = containing;
	}

	@Override
	public void onSelection(com.afollestad.materialdialogs.MaterialDialog dialog, View itemView, int which, CharSequence text) {
		// set the tag and text
		parent.label.setText((CharSequence) parent.items.get(which));
		parent.label.setTag(parent.values.get(which));
	}

}
