package cc.ixraria.android_app.app;

class ScanMailResetListener implements com.c.a.a_2.a_3 {

    final ScanMailActivity activity;

    ScanMailResetListener(ScanMailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(com.c.a.a_2 animator) {
    }

    @Override
    public void b(com.c.a.a_2 animator) {

        // Bar and text are reset together so the label never disagrees with the bar.
        activity.progress.setProgress(0);
        activity.percentage.setText("0%");
    }

    @Override
    public void c(com.c.a.a_2 animator) {

    }

    @Override
    public void d(com.c.a.a_2 animator) {
    }
}
