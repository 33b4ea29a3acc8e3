package cc.ixraria.android_app.app;

import android.view.View;

class CompanionPickCallback implements com.a.a.c_2.c_3 {

	final CompanionPickClickListener parent;

	CompanionPickCallback(CompanionPickClickListener containing) {
		parent = containing;
	}

	@Override
	public void a(com.a.a.c_2 dialog, View itemView, int which, CharSequence text) {
		// set the tag and text
		parent.label.setText((CharSequence) parent.items.get(which));
		// The tag holds the value at the same index as the shown name.
		parent.label.setTag(parent.values.get(which));
	}

}
