/*
 * Logs an EventContactsClick event and shows a dialog titled with the contact's phone. contactMenu
 * picks the contact_menu items, otherwise edit_or_delete is used. The choice goes to
 * EventContactsMenuItemListener, which reads this listener's contact and contactMenu.
 */
package cc.ixraria.android_app.app;

import com.afollestad.materialdialogs.MaterialDialog;

import android.view.View;

import cc.ixraria.android_app.app.json.Contact;

class EventContactsMenuClickListener implements View.OnClickListener {
	final EventContactsActivity activity;
	final Contact contact;
	final boolean contactMenu;
	
	EventContactsMenuClickListener(EventContactsActivity activity, Contact contact, boolean contactMenu) {
		this.activity = activity;
		this.contact = contact;
		this.contactMenu = contactMenu;
	}
	
	@Override
	public void onClick(View v) {
		com.umeng.analytics.MobclickAgent.onEvent(activity, "EventContactsClick");
		
		new MaterialDialog.Builder(activity)
			.title(contact.phone)
			.items(contactMenu ? R.array.contact_menu : R.array.edit_or_delete)
			.itemsCallback(new EventContactsMenuItemListener(this)).show();
	}
}
