package cc.ixraria.android_app.app;

import android.widget.TextView;

import cc.ixraria.android_app.app.json.Itinerary;

class CopyItineraryClickListener extends com.a.a.c_2.b_2 {
    final ItineraryDetailFragment fragment;
    final Itinerary itinerary;

    CopyItineraryClickListener(ItineraryDetailFragment itineraryDetailFragment, Itinerary itinerary) {
        fragment = itineraryDetailFragment;
        this.itinerary = itinerary;
    }

    @Override
    public void c(com.a.a.c_2 dialog) {
        final String label = ((TextView)dialog.findViewById(R.id.text)).getText().toString();
        // The typed text serves as both description and label. The itinerary is the one captured
        // at construction.
        new CopyItineraryTask(this, itinerary.resource_uri, label, label).execute();
    }
}
