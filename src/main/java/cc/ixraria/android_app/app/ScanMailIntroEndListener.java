package cc.ixraria.android_app.app;

class ScanMailIntroEndListener implements com.c.a.a_2.a_3 {
    final ScanMailIntroRunnable parent;

    ScanMailIntroEndListener(ScanMailIntroRunnable parent) {
        this.parent = parent;
    }

    public void b(com.c.a.a_2 animation) {
        // The ready flag is set before the scan task runs and before any stored status is applied.
        this.parent.activity.isReady = true;
        this.parent.activity.runScanTask();
        // Apply a status that arrived while the intro was running
        if (this.parent.activity.scanStatus != null) {
            this.parent.activity.onStatusUpdate(this.parent.activity.scanStatus, false);
        }
    }

    public void a(com.c.a.a_2 animation) {
    }

    public void c(com.c.a.a_2 animation) {
    }

    public void d(com.c.a.a_2 animation) {
    }
}
