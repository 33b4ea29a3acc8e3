/*
 * Saves the update-check switch under enable_check_update on each change; apply updates the
 * in-memory value at once and writes to disk in the background.
 */
package cc.ixraria.android_app.app;

import android.widget.CompoundButton;

class EnableCheckUpdateListener implements CompoundButton.OnCheckedChangeListener {

    final SettingsFragment fragment;

    EnableCheckUpdateListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        fragment.preferences.edit().putBoolean("enable_check_update",
                isChecked).apply();
    }
}
