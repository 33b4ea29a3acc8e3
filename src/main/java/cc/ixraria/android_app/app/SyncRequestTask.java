/*
 * Sends one queued sync request off the main thread. Back on the main thread, it hands a non-null
 * response to the callback registered under the request's callback key.
 */
package cc.ixraria.android_app.app;

import android.os.AsyncTask;

class SyncRequestTask extends AsyncTask {

	final IxrariaSyncService service;
	final IxrariaSyncService.RequestData request;

	SyncRequestTask(IxrariaSyncService svc, IxrariaSyncService.RequestData req) {
		service = svc;
		request = req;
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return loadData((Void[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {
		deliverResult((IxrariaSyncService.Response) result);
	}

	protected IxrariaSyncService.Response loadData(Void... params) {
		return request.send();
	}

	protected void deliverResult(IxrariaSyncService.Response response) {
		if (response != null){
			// deliver result to callback
			final IxrariaSyncService.ResultCallback cb = IxrariaSyncService.callbacks.get(
					request.callback);
			if (cb != null)
				cb.onResult(response);
			// Only after a response is the head of the requests queue removed and the next request
			// processed; a null response skips both and calls flushQueue instead.
			service.queue.requests.remove();
			service.processQueue();
		}
		else
			service.flushQueue();
	}

}
