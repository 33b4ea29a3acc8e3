/*
 * Writes the sync service's request queue to its queue file in the background, then clears the
 * service's syncing flag on the main thread.
 */
package cc.ixraria.android_app.app;

import android.os.AsyncTask;

import java.io.FileWriter;
import java.io.IOException;

class SaveDataTask extends AsyncTask {

	final IxrariaSyncService service;

	SaveDataTask(IxrariaSyncService svc) {
		service = svc;
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return saveFile((Void[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {
		finishSave((Void) result);
	}

	protected Void saveFile(Void... params) {
		FileWriter fw = null;
		try {
			fw = new FileWriter(service.queueFile);
			// Refreshes the objects array from the current requests just before the queue is
			// turned into text.
			service.queue.objects = com.google.common.collect.Iterables.toArray(
					service.queue.requests, IxrariaSyncService.RequestData.class);
			fw.write(service.queue.toString());
		} catch (IOException e) {
			// Write and close errors are only reported, not thrown, so onPostExecute still runs
			// and syncing is still cleared.
			IxrariaApp.reportError(this, e);
		} finally {
			if (fw != null)
			try {
				fw.close();
			} catch (IOException e) {
				IxrariaApp.reportError(this, e);
			}
		}
		return null;
	}

	protected void finishSave(Void result) {
		service.syncing = false;
	}

}
