package cc.ixraria.android_app.app;

import android.view.View;

class HideOnEndAnimatorListener implements com.c.a.a_2.a_3 {
    final EventDetailActivity.TrainlineLoadTask holder;

    HideOnEndAnimatorListener(EventDetailActivity.TrainlineLoadTask holder) {
        this.holder = holder;
    }

    @Override
    public void a(com.c.a.a_2 animator) {
    }

    @Override
    public void b(com.c.a.a_2 animator) {
        // Only callback b acts. GONE takes briefView out of the layout, not just out of sight.
        holder.briefView.setVisibility(View.GONE);
    }

    @Override
    public void c(com.c.a.a_2 animator) {
    }

    @Override
    public void d(com.c.a.a_2 animator) {
    }
}
