package cc.ixraria.android_app.app;

class ActivityLaunchClickListener extends com.a.a.c_2.b_2 {
    final EventDetailActivity activity;

    ActivityLaunchClickListener(EventDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void c(com.a.a.c_2 dialog) {
        // Each call builds and starts a new ConfirmTask.
        activity.new ConfirmTask().execute();
    }
}
