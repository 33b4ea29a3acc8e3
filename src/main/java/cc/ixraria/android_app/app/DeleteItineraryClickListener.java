package cc.ixraria.android_app.app;

class DeleteItineraryClickListener extends com.a.a.c_2.b_2 {
    final ItineraryDetailFragment fragment;

    DeleteItineraryClickListener(ItineraryDetailFragment itineraryDetailFragment) {
        fragment = itineraryDetailFragment;
    }

    @Override
    public void c(com.a.a.c_2 dialog) {
        // Reads fragment.itinerary when OK is pressed, so a null itinerary at that moment throws.
        fragment.new DeleteItineraryTask(fragment.itinerary.id, fragment.itinerary.resource_uri).execute();
    }
}
