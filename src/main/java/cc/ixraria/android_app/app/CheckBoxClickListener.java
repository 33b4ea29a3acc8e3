package cc.ixraria.android_app.app;

import android.view.View;
import android.widget.CheckBox;

/**
 * A click anywhere on a switch row toggles its checkbox, which fires the box's own listener.
 */
class CheckBoxClickListener implements View.OnClickListener {

    final NotificationSettingsActivity activity;
    final CheckBox checkBox;

    CheckBoxClickListener(NotificationSettingsActivity activity, CheckBox checkBox) {
        this.activity = activity;
        this.checkBox = checkBox;
    }

    @Override
    public void onClick(View v) {
        checkBox.toggle();
    }
}
