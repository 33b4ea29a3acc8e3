package cc.ixraria.android_app.app;

import android.view.View;

class DialogItemSelectedListener implements com.a.a.c_2.c_3 {

    final SettingsFragment fragment;
    final View view;

    DialogItemSelectedListener(SettingsFragment fragment, View view) {
        this.fragment = fragment;
        this.view = view;
    }

    @Override
    public void a(com.a.a.c_2 dialog, View itemView, int which, CharSequence text) {
        // which is the chosen item index; the task receives it together with the view captured at
        // construction.
        fragment.new SelectItemTask(which, this.view).execute();
    }
}
