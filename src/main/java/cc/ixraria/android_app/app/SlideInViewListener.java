package cc.ixraria.android_app.app;

import android.view.View;

class SlideInViewListener implements com.c.a.a_2.a_3 {
    final HowToUsePagerAdapter adapter;
    final View view;

    SlideInViewListener(HowToUsePagerAdapter adapter, View view) {
        this.adapter = adapter;
        this.view = view;
    }

    @Override
    public void a(com.c.a.a_2 animator) {
        // Only callback a acts, turning the view visible; the other three do nothing.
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
