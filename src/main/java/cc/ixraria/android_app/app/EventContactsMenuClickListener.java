package cc.ixraria.android_app.app;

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
		
		// Shows a list titled with the phone. The contact actions are used when contactMenu is
		// set, otherwise edit or delete.
		new com.a.a.c_2.a_2(activity)
			.a(contact.phone)
			.c(contactMenu ? R.array.contact_menu : R.array.edit_or_delete)
			.a(new EventContactsMenuItemListener(this)).b();
	}
}
