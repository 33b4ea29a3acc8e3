package cc.ixraria.android_app.app;

import cc.ixraria.android_app.app.json.Contact;
import cc.ixraria.android_app.app.json.JsonTypedObject;

import com.b.a.a.o;

import org.json.JSONException;

class ContactParseFunction implements o<String, Contact> {

    final EventDetailActivity activity;

    ContactParseFunction(EventDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public Contact a(String json) {
        Contact contact = null;
        try {
            contact = JsonTypedObject.fromJson(json, Contact.class);
        } catch (JSONException e) {
            // unparsable entries yield null
        }
        return contact;
    }
}
