package cc.ixraria.android_app.app;

import android.view.View;

/**
 * Only callback b acts, setting the edit bar to GONE so it no longer takes layout space.
 */
class HideEditBarAnimatorListener implements com.c.a.a_2.a_3 {
    final ItineraryDetailFragment fragment;

    HideEditBarAnimatorListener(ItineraryDetailFragment itineraryDetailFragment) {
        fragment = itineraryDetailFragment;
    }

    @Override
    public void a(com.c.a.a_2 animator) {

    }

    @Override
    public void b(com.c.a.a_2 animator) {
        fragment.edit_bar.setVisibility(View.GONE);
    }

    @Override
    public void c(com.c.a.a_2 animator) {

    }

    @Override
    public void d(com.c.a.a_2 animator) {

    }
}
