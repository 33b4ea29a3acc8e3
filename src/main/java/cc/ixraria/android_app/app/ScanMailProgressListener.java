package cc.ixraria.android_app.app;

class ScanMailProgressListener implements com.c.a.ad.b_2 {
    final ScanMailActivity activity;

    ScanMailProgressListener(ScanMailActivity activity) {
        this.activity = activity;
    }

    public void a(com.c.a.ad animation) {
        // The animated value must be a Float; the bar receives it truncated to int.
        float progress = ((Float) animation.l()).floatValue();
        this.activity.percentage.setText(String.format("%.0f%%", new Object[]{Float.valueOf(progress / 100.0f)}));
        this.activity.progress.setProgress((int) progress);
    }
}
