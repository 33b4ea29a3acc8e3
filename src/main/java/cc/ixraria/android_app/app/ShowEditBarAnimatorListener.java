package cc.ixraria.android_app.app;

import android.view.View;

/**
 * Only callback a acts, making the edit bar VISIBLE. The other three callbacks are empty.
 */
class ShowEditBarAnimatorListener implements com.c.a.a_2.a_3 {
    final ItineraryDetailFragment fragment;

    ShowEditBarAnimatorListener(ItineraryDetailFragment itineraryDetailFragment) {
        fragment = itineraryDetailFragment;
    }

    @Override
    public void a(com.c.a.a_2 animator) {
        fragment.edit_bar.setVisibility(View.VISIBLE);
    }

    @Override
    public void b(com.c.a.a_2 animator) {

    }

    @Override
    public void c(com.c.a.a_2 animator) {

    }

    @Override
    public void d(com.c.a.a_2 animator) {

    }
}
