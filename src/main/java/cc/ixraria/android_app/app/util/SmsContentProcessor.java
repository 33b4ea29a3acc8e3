/*
 * Builds the text sent to /sms/process/ for one inbox message by appending a line that holds the
 * sender and the arrival time, formatted in GMT+8.
 */
package cc.ixraria.android_app.app.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The text of an inbox SMS as it is sent to /sms/process/: the body, then a line with the sender
 * (the contact's name when the number is known) and the time it arrived, in GMT+8, so that dates
 * without a year in the body can be placed.
 */
public class SmsContentProcessor {
    public static String process(ContentResolver resolver, String address, long date, String body) {
        // A new formatter on each call, since SimpleDateFormat holds state. Example: a date of 0
        // ms gives "1970-01-01 08:00".
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return body + "\n" + senderName(resolver, address) + " " + format.format(new Date(date));
    }

    // The contact's display name, or the number itself.
    static String senderName(ContentResolver resolver, String address) {
        Cursor cursor = null;
        try {
            // The number is URI-encoded into the PhoneLookup filter path, so a '+' or spaces in it
            // do not break the uri.
            cursor = resolver.query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address)),
                    new String[]{"display_name"}, null, null, null);
            // When several contacts share the number, the first row returned wins.
            if (cursor != null && cursor.moveToFirst())
                return cursor.getString(0);
        } catch (SecurityException e) {
            // Without the contacts permission the number is used.
        } finally {
            // Runs on every path, including the return inside the try, so the cursor is always
            // closed.
            if (cursor != null)
                cursor.close();
        }
        return address;
    }
}
