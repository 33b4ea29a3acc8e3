/*
 * Keeps the calendar-sync switch, its saved sync_calendar preference and the platform's automatic
 * sync setting for one account in step, and removes the app's calendar when sync is turned off.
 */
package cc.ixraria.android_app.app;

import android.accounts.Account;
import android.content.ContentResolver;
import android.provider.CalendarContract;
import android.widget.CompoundButton;


class CalendarSyncCheckedListener implements CompoundButton.OnCheckedChangeListener {

    final SettingsFragment fragment;
    final Account account;

    CalendarSyncCheckedListener(SettingsFragment fragment, Account account) {
        this.fragment = fragment;
        this.account = account;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        fragment.preferences.edit().putBoolean("sync_calendar", isChecked).apply();
        // Automatic sync is set for the calendar authority on the given account, so the system
        // schedules it only while the switch is on.
        ContentResolver.setSyncAutomatically(
                account, "com.android.calendar", isChecked);
        // Turning sync off also deletes the app's calendar, which CalendarSyncAdapter created under
        // this account; turning it on adds nothing here.
        if (!isChecked) {
            // Only calendars whose name column equals the app's fixed calendar name are deleted;
            // if none exist, the delete removes nothing.
            fragment.getActivity().getContentResolver().delete(
                    CalendarSyncAdapter.buildCalendarUri(CalendarContract.Calendars.CONTENT_URI, account.name, account.type),
                    "name = ?",
                    new String[]{"ixraria"});
        }
    }
}
