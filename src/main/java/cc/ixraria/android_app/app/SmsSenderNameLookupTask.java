/*
 * Finds a contact display name for an SMS sender number off the UI thread and writes it into the
 * row label when one is found. The background step queries the phone-lookup filter URI, caches any
 * name it finds in the binder's labelMap and returns it; the UI step updates the TextView only for
 * a non-null name. A cancelled task skips onPostExecute, so a recycled row is not overwritten by
 * an old lookup.
 */
package cc.ixraria.android_app.app;

import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

class SmsSenderNameLookupTask extends AsyncTask {
    final SmsCursorViewBinder parent;
    final String phoneNumber;
    final View view;

    SmsSenderNameLookupTask(SmsCursorViewBinder parent, String phoneNumber, View view) {
        this.parent = parent;
        this.phoneNumber = phoneNumber;
        this.view = view;
    }

    protected Object doInBackground(Object[] params) {
        return queryDisplayName(params);
    }

    protected void onPostExecute(Object result) {
        showSenderName((String) result);
    }

    // Looks up the contact name for the sender number and caches it
    protected String queryDisplayName(Object... params) {
        Cursor cur = null;
        // The number is URI-encoded before it is appended as the filter segment, so characters
        // such as + survive.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(this.phoneNumber));
        String name;
        try {
            // Only display_name is requested, so column 0 below is that name.
            cur = this.parent.activity.resolver.query(uri, new String[]{"display_name"}, null, null, null);
            // No match returns null; the finally block still closes a non-null cursor on every
            // path.
            if (cur == null || cur.getCount() == 0) {
                return null;
            }
            // When several contacts match, only the first row's name is used.
            cur.moveToFirst();
            name = cur.getString(0);
        } catch (SecurityException e) {
            return null;
        } catch (Exception e2) {
            IxrariaApp.reportError(this, e2);
            return null;
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        // Only a read that succeeds is cached; failed lookups are not, so the same number is tried
        // again on its next bind.
        this.parent.labelMap.put(this.phoneNumber, name);
        return name;
    }

    protected void showSenderName(String name) {
        // With null the label keeps the bare number that the binder set.
        if (name != null) {
            ((TextView) this.view).setText(this.parent.activity.getString(R.string.sms_from_label, name));
        }
    }
}
