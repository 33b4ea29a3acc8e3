package cc.ixraria.android_app.app;

class ScanMailTaskQueueRunner implements Runnable {
    final ScanMailActivity activity;
    Runnable self;

    ScanMailTaskQueueRunner(ScanMailActivity activity) {
        this.activity = activity;
        this.self = this;
    }

    // Runs the next queued task, or polls again later while the queue is empty
    public void run() {
        if (!this.activity.pendingTasks.isEmpty()) {
            this.activity.pendingTasks.get(0).run();
            this.activity.pendingTasks.remove(0);
        } else if (this.activity.handler != null) {
            this.activity.handler.postDelayed(new ScanMailRepostRunnable(this), 100);
        }
    }
}
