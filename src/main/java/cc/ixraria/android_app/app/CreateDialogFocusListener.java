package cc.ixraria.android_app.app;

import android.view.View;
import android.view.WindowManager;

/**
 * Forces the soft keyboard open whenever the create dialog's text field gains focus. Losing focus
 * changes nothing.
 */
class CreateDialogFocusListener implements View.OnFocusChangeListener {
    final ItineraryDialogCallbacks parent;
    final com.a.a.c_2 dialog;

    CreateDialogFocusListener(ItineraryDialogCallbacks itineraryDialogCallbacks, com.a.a.c_2 dialog) {
        parent = itineraryDialogCallbacks;
        this.dialog = dialog;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }
}
