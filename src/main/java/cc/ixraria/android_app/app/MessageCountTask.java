/*
 * Connects the message digest task to MainActivity: whenever the base task reports new messages,
 * the count goes to showMessageCount.
 */
package cc.ixraria.android_app.app;

import android.content.SharedPreferences;

import cc.ixraria.android_app.app.task.MessageDigestTask;

class MessageCountTask extends MessageDigestTask {

	final MainActivity activity;

	MessageCountTask(MainActivity act, SharedPreferences prefs,
					   String username, String apiKey) {
		super(prefs, username, apiKey);
		activity = act;
	}

	@Override
	protected void onNewMessages(int count) {
		activity.showMessageCount(count);
	}

}
