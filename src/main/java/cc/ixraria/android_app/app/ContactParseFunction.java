/*
 * Guava function that turns one JSON string into a Contact through JsonTypedObject.fromJson. It
 * returns null instead of throwing when parsing fails, so a transform over many entries can
 * continue past bad ones.
 */
package cc.ixraria.android_app.app;

import cc.ixraria.android_app.app.json.Contact;
import cc.ixraria.android_app.app.json.JsonTypedObject;

import com.google.common.base.Function;

import org.json.JSONException;

class ContactParseFunction implements Function<String, Contact> {

    final EventDetailActivity activity;

    ContactParseFunction(EventDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public Contact apply(String json) {
        // Starts as null so that a JSONException leaves null as the result.
        Contact contact = null;
        try {
            contact = JsonTypedObject.fromJson(json, Contact.class);
        } catch (JSONException e) {
            // unparsable entries yield null
        }
        return contact;
    }
}
