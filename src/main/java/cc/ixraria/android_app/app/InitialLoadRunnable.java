/*
 * Starts a message list load for the message box fragment with the refresh flag off.
 */
package cc.ixraria.android_app.app;

class InitialLoadRunnable implements Runnable {

	final MessageBoxFragment fragment;

	InitialLoadRunnable(final MessageBoxFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		// refresh message listing asynchronously
		fragment.new LoadMessagesTask(/* refresh = */ false).execute();
	}
}
