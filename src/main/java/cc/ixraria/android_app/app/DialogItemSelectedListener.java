/*
 * Handles a pick in a single-choice dialog by starting the fragment's SelectItemTask with the
 * chosen index and the view given at construction.
 */
package cc.ixraria.android_app.app;

import android.view.View;

class DialogItemSelectedListener implements com.afollestad.materialdialogs.MaterialDialog.ListCallbackSingleChoice {

    final SettingsFragment fragment;
    final View view;

    DialogItemSelectedListener(SettingsFragment fragment, View view) {
        this.fragment = fragment;
        this.view = view;
    }

    @Override
    public boolean onSelection(com.afollestad.materialdialogs.MaterialDialog dialog, View itemView, int which, CharSequence text) {
        fragment.new SelectItemTask(which, this.view).execute();
        // Returning true accepts the selection in the single-choice list.
        return true;
    }
}
