package cc.ixraria.android_app.app;

/**
 * When run, it re-enables data fetching on the flight form.
 */
class CreateFlightResetRunnable implements Runnable {
	final CreateFlightActivity activity;
	
	CreateFlightResetRunnable(CreateFlightActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		activity.enableFetchData();
	}
}
