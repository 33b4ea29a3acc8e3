/*
 * Opens an SMS composer addressed to the contact's phone through an ACTION_SENDTO intent, e.g.
 * phone 12345 becomes smsto:12345.
 */
package cc.ixraria.android_app.app;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import cc.ixraria.android_app.app.json.Contact;

class EventContactsSmsClickListener implements View.OnClickListener {
	final EventContactsActivity activity;
	final Contact contact;
	
	EventContactsSmsClickListener(EventContactsActivity activity, Contact contact) {
		this.activity = activity;
		this.contact = contact; 
	}
	
	@Override
	public void onClick(View v) {
		activity.startActivity(
				new Intent(Intent.ACTION_SENDTO).setData(Uri.parse("smsto:" + contact.phone))
				);
	}
}
