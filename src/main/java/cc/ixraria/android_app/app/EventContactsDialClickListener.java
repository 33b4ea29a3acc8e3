/*
 * Opens the dialer with the contact's phone filled in through an ACTION_DIAL intent, e.g. phone
 * 12345 becomes tel:12345. The user still has to start the call.
 */
package cc.ixraria.android_app.app;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import cc.ixraria.android_app.app.json.Contact;

class EventContactsDialClickListener implements View.OnClickListener {
	final EventContactsActivity activity;
	final Contact contact;
	
	EventContactsDialClickListener(EventContactsActivity activity, Contact contact) {
		this.activity = activity;
		this.contact = contact; 
	}
	
	@Override
	public void onClick(View v) {
		activity.startActivity(
				new Intent(Intent.ACTION_DIAL).setData(Uri.parse("tel:" + contact.phone))
				);
	}
}
