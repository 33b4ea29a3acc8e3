package cc.ixraria.android_app.app;

import android.view.View;

/**
 * Makes a single view visible from a(). The other callbacks do nothing.
 */
class ShowViewAnimatorListener implements com.c.a.a_2.a_3 {
    final HowToUsePageListener pageListener;
    final View view;

    ShowViewAnimatorListener(HowToUsePageListener listener, View newView) {
        pageListener = listener;
        view = newView;
    }

    @Override
    public void a(com.c.a.a_2 animation) {
        view.setVisibility(View.VISIBLE);
    }
    @Override
    public void b(com.c.a.a_2 animation) {}
    @Override
    public void c(com.c.a.a_2 animation) {}
    @Override
    public void d(com.c.a.a_2 animation) {}
}
