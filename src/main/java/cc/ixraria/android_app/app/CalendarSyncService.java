/*
 * Bound service that hands the system the binder of a single CalendarSyncAdapter, built on the
 * first onCreate under a lock and shared by every service instance.
 */
package cc.ixraria.android_app.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class CalendarSyncService extends Service {

	private static CalendarSyncAdapter syncAdapter = null;
	private static final Object lock = new Object();

	@Override
	public void onCreate() {
		synchronized (lock) {
			if (syncAdapter == null) {
				// The application context is used, so the shared adapter does not hold on to one
				// service instance.
				syncAdapter = new CalendarSyncAdapter(getApplicationContext(), true);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return syncAdapter.getSyncAdapterBinder();
	}

}
