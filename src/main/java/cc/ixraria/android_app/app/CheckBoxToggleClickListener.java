/*
 * Lets a click on the view it is attached to flip the given check box, so any change listener on
 * the box fires as for a direct tap.
 */
package cc.ixraria.android_app.app;

import android.view.View;
import android.widget.CheckBox;

class CheckBoxToggleClickListener implements View.OnClickListener {

    final SettingsFragment fragment;
    final CheckBox checkBox;

    CheckBoxToggleClickListener(SettingsFragment fragment, CheckBox checkBox) {
        this.fragment = fragment;
        this.checkBox = checkBox;
    }

    @Override
    public void onClick(View v) {
        checkBox.toggle();

    }
}
