/*
 * Carries out the create dialog's requests for the itinerary fragment. launchActivity starts a
 * trip-creation activity for a result and passes the current itinerary's details when one is
 * loaded. onAddItinerary builds a text-entry dialog whose OK button hands the typed text to
 * CreateItineraryClickListener.
 */
package cc.ixraria.android_app.app;

import com.afollestad.materialdialogs.MaterialDialog;

import android.content.Intent;
import android.view.View;

import java.util.Date;

class ItineraryDialogCallbacks implements CreateDialogFragment.Listener {
    final ItineraryDetailFragment fragment;

    ItineraryDialogCallbacks(ItineraryDetailFragment itineraryDetailFragment) {
        fragment = itineraryDetailFragment;
    }

    @Override
    public void launchActivity(Class<?> cls) {
        // With no itinerary loaded, the activity is started with no extras.
        if (fragment.itinerary == null) {
            fragment.startActivityForResult(new Intent(fragment.getActivity(), cls),
                fragment.REQUEST_CREATE_TRIP);
        } else {
            // When flag is true, start_date carries the current date instead of the itinerary's
            // own start date. The result returns under REQUEST_CREATE_TRIP.
            fragment.startActivityForResult(new Intent(fragment.getActivity(), cls)
                    .putExtra("itinerary", fragment.itinerary.id)
                    .putExtra("description", fragment.itinerary.description)
                    .putExtra("start_date", fragment.itinerary.flag ? new Date() : fragment.itinerary.start_date)
                    .putExtra("is_china_city", fragment.itinerary.is_china_city)
                    .putExtra("dest_city", fragment.itinerary.dest_city),
                fragment.REQUEST_CREATE_TRIP);
        }
    }

    @Override
    public void onAddItinerary() {
        // The layout is inflated with no parent, because it is handed to the dialog as its custom
        // view.
        View view = fragment.getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_text, null);
        final MaterialDialog dialog = new MaterialDialog.Builder(fragment.getActivity())
            .customView(view, false)
            .title(R.string.title_activity_create_itinerary)
            .positiveText(R.string.dialog_ok)
            .negativeText(R.string.dialog_cancel)
            .callback(new CreateItineraryClickListener(this))
            .build();
        // The focus listener is attached after build() because it needs the built dialog to reach
        // the window's keyboard mode.
        view.findViewById(R.id.text).setOnFocusChangeListener(new CreateDialogFocusListener(this, dialog));
        dialog.show();
    }
}
