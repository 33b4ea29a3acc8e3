/*
 * Forwards the dialog choice to the activity's onContactAction as one action index: contact-menu
 * positions pass through unchanged, and edit/delete positions are shifted, e.g. position 1 becomes
 * action 3.
 */
package cc.ixraria.android_app.app;

import android.view.View;

class EventContactsMenuItemListener implements com.afollestad.materialdialogs.MaterialDialog.ListCallback {
	final EventContactsMenuClickListener menuListener;
	
	EventContactsMenuItemListener(EventContactsMenuClickListener menuListener) {
		this.menuListener = menuListener;
	}
	
	@Override
	public void onSelection(com.afollestad.materialdialogs.MaterialDialog dialog, View v, int position, CharSequence text) {
		// The edit/delete menu's actions follow the two contact actions
		menuListener.activity.onContactAction(menuListener.contact, (menuListener.contactMenu ? 0 : 2) + position);
	}
}
