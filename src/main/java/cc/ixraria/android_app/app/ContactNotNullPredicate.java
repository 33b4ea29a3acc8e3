package cc.ixraria.android_app.app;

import cc.ixraria.android_app.app.json.Contact;

import com.b.a.a.t;

class ContactNotNullPredicate implements t<Contact> {

    final EventDetailActivity activity;

    ContactNotNullPredicate(EventDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean a(Contact contact) {
        return contact != null;
    }
}
