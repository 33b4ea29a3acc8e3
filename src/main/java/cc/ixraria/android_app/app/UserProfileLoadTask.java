/*
 * Loads the user profile for the main activity. After the base class saves it, shows the avatar in
 * usericon and the nickname in the nickname view.
 */
package cc.ixraria.android_app.app;

import android.content.SharedPreferences;
import android.text.TextUtils;

import cc.ixraria.android_app.app.json.UserProfile;
import cc.ixraria.android_app.app.task.UserProfileTask;

class UserProfileLoadTask extends UserProfileTask {

	final MainActivity activity;

	UserProfileLoadTask(MainActivity act,
	                    String u, String k, SharedPreferences prefs) {
		super(u, k, prefs);
		activity = act;
	}

	@Override
	protected void onPostExecute(UserProfile result) {
		saveProfile(result);
	}

	@Override
	protected void saveProfile(UserProfile result) {
		super.saveProfile(result);
		// update views
		if (result != null) {
			// A null avatar or empty nickname leaves that view as it was, and a null profile
			// updates neither.
			if (result.avatar != null)
				IxrariaApp.instance.loadImage(result.avatar,
						activity.usericon, R.drawable.portrait_statistics);
			if (!TextUtils.isEmpty(result.nickname))
				activity.nickname.setText(result.nickname);
		}
	}
}
