/*
 * Binds SMS cursor columns into list rows for PickSMSActivity. Column 1, the sender number,
 * becomes a "from" label that shows a cached contact name or, until an SmsSenderNameLookupTask
 * finds one, the bare number. Column 2, a millisecond timestamp, becomes a formatted date. Each
 * view's tag holds its running lookup, so a recycled row can cancel it, and labelMap is the
 * number-to-name cache that lookups fill.
 */
package cc.ixraria.android_app.app;

import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

class SmsCursorViewBinder implements SimpleCursorAdapter.ViewBinder {
    final PickSMSActivity activity;
    SimpleDateFormat dateFormat;
    /**
     * Cache from phone number to contact name, shared with SmsSenderNameLookupTask, which adds an
     * entry after each successful lookup.
     */
    final Map labelMap;

    SmsCursorViewBinder(PickSMSActivity pickSMSActivity, Map map) {
        this.activity = pickSMSActivity;
        this.labelMap = map;
        // Built once from the string resource and reused for every row.
        this.dateFormat = new SimpleDateFormat(pickSMSActivity.getString(R.string.event_datetime_format));
    }

    public boolean setViewValue(View view, Cursor cursor, int index) {
        // index is the cursor column index, not a row position; columns not handled here return
        // false so the adapter binds them itself.
        switch (index) {
            case 1:
                String phoneNumber = cursor.getString(index);
                // Cancel a lookup still running for a recycled view
                AsyncTask old = (AsyncTask) view.getTag();
                if (old != null) {
                    old.cancel(true);
                }
                // A cached name is shown at once and the tag cleared, so no lookup starts and a
                // later rebind has nothing to cancel.
                if (this.labelMap.containsKey(phoneNumber)) {
                    ((TextView) view).setText(this.activity.getString(R.string.sms_from_label, this.labelMap.get(phoneNumber)));
                    view.setTag(null);
                    return true;
                }
                ((TextView) view).setText(this.activity.getString(R.string.sms_from_label, phoneNumber));
                AsyncTask task = new SmsSenderNameLookupTask(this, phoneNumber, view);
                view.setTag(task);
                task.execute();
                return true;
            case 2:
                ((TextView) view).setText(this.dateFormat.format(new Date(cursor.getLong(index))));
                return true;
            default:
                return false;
        }
    }
}
