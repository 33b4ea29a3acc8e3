/*
 * Persists the "sms_scanned" flag in the given preferences and then asks the fragment to scan the
 * inbox.
 */
package cc.ixraria.android_app.app.dialog;

import android.content.SharedPreferences;
import android.view.View;

/**
 * The scan button of ScanSMSDialogFragment: records that the inbox scan was run, then scans.
 */
class ScanClickListener implements View.OnClickListener {

    final ScanSMSDialogFragment fragment;
    final SharedPreferences prefs;

    ScanClickListener(ScanSMSDialogFragment fragment, SharedPreferences prefs) {
        this.fragment = fragment;
        this.prefs = prefs;
    }

    @Override
    public void onClick(View v) {
        // apply writes the flag in the background. The flag is set before the scan starts, so it
        // stays true even if queryInbox fails.
        prefs.edit().putBoolean("sms_scanned", true).apply();
        fragment.queryInbox();
    }
}
