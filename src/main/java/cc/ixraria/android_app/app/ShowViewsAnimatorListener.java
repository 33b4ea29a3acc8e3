package cc.ixraria.android_app.app;

import android.view.View;

/**
 * Shows one or two views from a() and ignores the other three callbacks.
 */
class ShowViewsAnimatorListener implements com.c.a.a_2.a_3 {
    final HowToUsePageListener pageListener;
    final View view;
    final View extraView;

    ShowViewsAnimatorListener(HowToUsePageListener listener, View primary, View secondary) {
        pageListener = listener;
        view = primary;
        extraView = secondary;
    }

    @Override
    public void c(com.c.a.a_2 animation) {}
    @Override
    public void b(com.c.a.a_2 animation) {}
    @Override
    public void d(com.c.a.a_2 animation) {}
    @Override
    public void a(com.c.a.a_2 animation) {
        view.setVisibility(View.VISIBLE);
        // extraView is null on every page except page 1.
        if (extraView != null) {
            extraView.setVisibility(View.VISIBLE);
        }
    }
}
