package cc.ixraria.android_app.app;

/**
 * Starts the account flow through addAccount when run.
 */
class IntroStartRunnable implements Runnable {
    final IntroActivity activity;

    IntroStartRunnable(IntroActivity owner) {
        activity = owner;
    }

    @Override
    public void run() {
        activity.addAccount();
    }
}
