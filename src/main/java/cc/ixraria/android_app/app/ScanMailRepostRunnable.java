/*
 * Re-enters the queue runner after a delay by calling run on its self reference.
 */
package cc.ixraria.android_app.app;

class ScanMailRepostRunnable implements Runnable {
    final ScanMailTaskQueueRunner parent;

    ScanMailRepostRunnable(ScanMailTaskQueueRunner parent) {
        this.parent = parent;
    }

    public void run() {
        this.parent.self.run();
    }
}
