package cc.ixraria.android_app.app;

/**
 * When run, it creates the train trip between the stations that the picker returned.
 */
class CreateTrainSubmitRunnable implements Runnable {
	final CreateTrainActivity activity;
	
	CreateTrainSubmitRunnable(CreateTrainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		activity.submitSelectedStations();
	}
}
