package cc.ixraria.android_app.app;

class CancelTaskListener extends com.a.a.c_2.b_2 {

    final SuperActivity activity;

    CancelTaskListener(SuperActivity activity) {
        this.activity = activity;
    }

    @Override
    public void b(com.a.a.c_2 dialog) {
        // Cancels with interrupt and clears currentTask, so a second cancel does nothing.
        if (activity.currentTask != null) {
            activity.currentTask.cancel(true);
            activity.currentTask = null;
        }
    }
}
