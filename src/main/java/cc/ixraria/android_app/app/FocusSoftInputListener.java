/*
 * Shows the soft keyboard in the dialog's window when the watched view gains focus; losing focus
 * changes nothing.
 */
package cc.ixraria.android_app.app;

import com.afollestad.materialdialogs.MaterialDialog;

import android.view.View;
import android.view.WindowManager;

class FocusSoftInputListener implements View.OnFocusChangeListener {

	final MoveTripToItineraryActivity activity;
	final MaterialDialog dialog;

	FocusSoftInputListener(MoveTripToItineraryActivity act, MaterialDialog d) {
		activity = act;
		dialog = d;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// The soft input mode is set on the dialog's own window, not on the activity's.
		if (hasFocus)
			dialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
}
