package cc.ixraria.android_app.app;

/**
 * When run, it creates the flight that the picker returned.
 */
class CreateFlightSubmitRunnable implements Runnable {
	final CreateFlightActivity activity;
	
	CreateFlightSubmitRunnable(CreateFlightActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		activity.submitSelectedFlight();
	}
}
