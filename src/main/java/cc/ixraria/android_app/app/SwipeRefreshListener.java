package cc.ixraria.android_app.app;

import android.support.v4.widget.SwipeRefreshLayout;

class SwipeRefreshListener implements SwipeRefreshLayout.OnRefreshListener {

	final MessageBoxFragment fragment;

	SwipeRefreshListener(MessageBoxFragment mb) {
		fragment = mb;
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh reloads the messages with refresh set to true.
		fragment.new LoadMessagesTask(/* refresh = */ true).execute();
	}
}
