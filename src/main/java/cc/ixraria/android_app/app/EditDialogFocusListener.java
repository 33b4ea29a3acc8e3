package cc.ixraria.android_app.app;

import android.view.View;
import android.view.WindowManager;

/**
 * Forces the soft keyboard open whenever the edit dialog's field gains focus. Losing focus changes
 * nothing.
 */
class EditDialogFocusListener implements View.OnFocusChangeListener {
    final ItineraryDetailFragment fragment;
    final com.a.a.c_2 dialog;

    EditDialogFocusListener(ItineraryDetailFragment itineraryDetailFragment, com.a.a.c_2 dialog) {
        fragment = itineraryDetailFragment;
        this.dialog = dialog;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }
}
