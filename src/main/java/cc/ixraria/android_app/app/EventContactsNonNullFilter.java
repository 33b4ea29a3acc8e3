/*
 * Predicate that keeps only non-null contacts, such as the nulls EventContactsContactParser
 * returns for malformed JSON.
 */
package cc.ixraria.android_app.app;

import cc.ixraria.android_app.app.json.Contact;

class EventContactsNonNullFilter implements com.google.common.base.Predicate<Contact> {
	final EventContactsActivity activity;
	
	EventContactsNonNullFilter(EventContactsActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public boolean apply(Contact x) {
		return x != null;
	}
}
