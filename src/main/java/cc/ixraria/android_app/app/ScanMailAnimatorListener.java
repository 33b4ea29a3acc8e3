package cc.ixraria.android_app.app;

class ScanMailAnimatorListener implements com.c.a.a_2.a_3 {
    final ScanMailActivity activity;

    ScanMailAnimatorListener(ScanMailActivity activity) {
        this.activity = activity;
    }

    /**
     * Starts the scan task from this callback; the other three are empty.
     */
    public void b(com.c.a.a_2 animation) {
        this.activity.runScanTask();
    }

    public void a(com.c.a.a_2 animation) {
    }

    public void c(com.c.a.a_2 animation) {
    }

    public void d(com.c.a.a_2 animation) {
    }
}
