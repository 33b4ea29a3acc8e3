/*
 * Guava predicate that accepts any non-null Contact, so it drops the null results
 * ContactParseFunction gives for entries that failed to parse.
 */
package cc.ixraria.android_app.app;

import cc.ixraria.android_app.app.json.Contact;

import com.google.common.base.Predicate;

class ContactNotNullPredicate implements Predicate<Contact> {

    final EventDetailActivity activity;

    ContactNotNullPredicate(EventDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean apply(Contact contact) {
        return contact != null;
    }
}
