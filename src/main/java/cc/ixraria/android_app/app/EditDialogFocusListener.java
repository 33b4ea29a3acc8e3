/*
 * Focus listener for an edit dialog's text field. When the field gains focus, it sets the dialog
 * window's soft input mode so the keyboard is always shown.
 */
package cc.ixraria.android_app.app;

import com.afollestad.materialdialogs.MaterialDialog;

import android.view.View;
import android.view.WindowManager;

class EditDialogFocusListener implements View.OnFocusChangeListener {
    final ItineraryDetailFragment fragment;
    final MaterialDialog dialog;

    EditDialogFocusListener(ItineraryDetailFragment itineraryDetailFragment, MaterialDialog dialog) {
        fragment = itineraryDetailFragment;
        this.dialog = dialog;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Focus loss is ignored, so the mode stays set after the first focus gain.
        if (hasFocus) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }
}
