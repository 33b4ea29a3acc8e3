package cc.ixraria.android_app.app;

import android.view.View;

class DialogItemClickListener implements com.a.a.c_2.c_3 {
    final EventDetailActivity activity;

    DialogItemClickListener(EventDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(com.a.a.c_2 dialog, View view, int which, CharSequence text) {
        // Only the picked item's index reaches ReminderUpdateTask; view and text are ignored.
        activity.new ReminderUpdateTask(which).execute();
    }
}
