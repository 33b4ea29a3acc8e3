package cc.ixraria.android_app.app;

import android.view.View;
import android.view.WindowManager;

class FocusSoftInputListener implements View.OnFocusChangeListener {

	final MoveTripToItineraryActivity activity;
	final com.a.a.c_2 dialog;

	FocusSoftInputListener(MoveTripToItineraryActivity act, com.a.a.c_2 d) {
		activity = act;
		dialog = d;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Forces the keyboard to show while the field has focus; losing focus changes nothing.
		if (hasFocus)
			dialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
}
