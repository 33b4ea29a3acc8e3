package cc.ixraria.android_app.app;

/**
 * When run, it re-enables data fetching on the train form.
 */
class CreateTrainResetRunnable implements Runnable {
	final CreateTrainActivity activity;
	
	CreateTrainResetRunnable(CreateTrainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		activity.enableFetchData();
	}
}
