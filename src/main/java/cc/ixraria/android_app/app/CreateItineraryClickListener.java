package cc.ixraria.android_app.app;

import android.widget.TextView;

/**
 * OK handler for the create dialog. It starts NewItineraryTask with whatever text was typed,
 * including empty text.
 */
class CreateItineraryClickListener extends com.afollestad.materialdialogs.MaterialDialog.ButtonCallback {
    final ItineraryDialogCallbacks parent;

    CreateItineraryClickListener(ItineraryDialogCallbacks itineraryDialogCallbacks) {
        parent = itineraryDialogCallbacks;
    }

    @Override
    public void onPositive(com.afollestad.materialdialogs.MaterialDialog dialog) {
        String text = ((TextView)dialog.findViewById(R.id.text)).getText().toString();
        // Throws ClassCastException if the host activity is not a SuperActivity.
        SuperActivity activity = (SuperActivity) parent.fragment.getActivity();
        parent.fragment.new NewItineraryTask(activity, text).execute();
    }
}
