/*
 * Handles the positive button of an itinerary dialog by opening ItineraryDetailActivity for that
 * itinerary; other buttons do nothing here.
 */
package cc.ixraria.android_app.app;

import android.content.Intent;

import cc.ixraria.android_app.app.json.Itinerary;

class ItineraryDetailDialogCallback extends com.afollestad.materialdialogs.MaterialDialog.ButtonCallback {
    final PickSMSActivity activity;
    final Itinerary itinerary;

    ItineraryDetailDialogCallback(PickSMSActivity activity, Itinerary itinerary) {
        this.activity = activity;
        this.itinerary = itinerary;
    }

    public void onPositive(com.afollestad.materialdialogs.MaterialDialog dialog) {
        // The id is sent as a string extra under "id", so the receiving screen has to read it as a
        // String, not as a number.
        this.activity.startActivity(new Intent(this.activity, ItineraryDetailActivity.class).putExtra("id", String.valueOf(this.itinerary.id)));
    }
}
