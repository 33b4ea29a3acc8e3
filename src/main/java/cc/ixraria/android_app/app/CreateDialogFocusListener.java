/*
 * Focus listener for the create-itinerary dialog's text field. When the field gains focus, it sets
 * the dialog window's soft input mode so the keyboard is always shown.
 */
package cc.ixraria.android_app.app;

import com.afollestad.materialdialogs.MaterialDialog;

import android.view.View;
import android.view.WindowManager;

class CreateDialogFocusListener implements View.OnFocusChangeListener {
    final ItineraryDialogCallbacks parent;
    final MaterialDialog dialog;

    CreateDialogFocusListener(ItineraryDialogCallbacks itineraryDialogCallbacks, MaterialDialog dialog) {
        parent = itineraryDialogCallbacks;
        this.dialog = dialog;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Losing focus changes nothing, so the keyboard mode set on the first focus gain stays in
        // place while the dialog is open.
        if (hasFocus) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }
}
