package cc.ixraria.android_app.app;

import android.view.View;

class ShowViewOnStartListener implements com.c.a.a_2.a_3 {
    final HowToUseFragment fragment;
    final View view;

    ShowViewOnStartListener(HowToUseFragment fragment, View view) {
        this.fragment = fragment;
        this.view = view;
    }

    @Override
    public void a(com.c.a.a_2 animator) {
        // Only callback a acts, making the view visible; the other three do nothing.
        view.setVisibility(View.VISIBLE);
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
