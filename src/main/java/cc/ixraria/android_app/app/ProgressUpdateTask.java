package cc.ixraria.android_app.app;

import android.content.SharedPreferences;

import cc.ixraria.android_app.app.task.MessageDigestTask;

class ProgressUpdateTask extends MessageDigestTask {

	final MainActivity activity;

	ProgressUpdateTask(MainActivity act, SharedPreferences prefs,
					   String u, String k) {
		super(prefs, u, k);
		activity = act;
	}

	@Override
	protected void onNewMessages(int total) {
		activity.showMessageCount(total);
	}

}
