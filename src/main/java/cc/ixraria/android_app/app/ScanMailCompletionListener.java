package cc.ixraria.android_app.app;

class ScanMailCompletionListener implements com.c.a.a_2.a_3 {

    final ScanMailStatusUpdater parent;

    ScanMailCompletionListener(ScanMailStatusUpdater parent) {
        this.parent = parent;
    }

    @Override
    public void a(com.c.a.a_2 anim) {
    }

    @Override
    public void b(com.c.a.a_2 anim) {
        // handler is set to null after showCompleted, so code reading handler must expect null.
        parent.activity.showCompleted();
        parent.activity.handler = null;
    }

    @Override
    public void c(com.c.a.a_2 anim) {
    }

    @Override
    public void d(com.c.a.a_2 anim) {
    }
}
