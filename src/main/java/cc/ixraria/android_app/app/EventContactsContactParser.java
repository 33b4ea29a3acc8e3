/*
 * Parses one JSON string into a Contact. Malformed JSON returns null instead of throwing, so the
 * caller can drop such entries with a non-null filter.
 */
package cc.ixraria.android_app.app;

import cc.ixraria.android_app.app.json.Contact;
import cc.ixraria.android_app.app.json.JsonTypedObject;

import org.json.JSONException;

class EventContactsContactParser implements com.google.common.base.Function<String, Contact> {
	final EventContactsActivity activity;
	
	EventContactsContactParser(EventContactsActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public Contact apply(String contactString) {
		Contact contact = null;
		try {
			contact = JsonTypedObject.fromJson(contactString, Contact.class);
		} catch (JSONException e) {
			// Ignore
		}
		return contact;
	}
}
