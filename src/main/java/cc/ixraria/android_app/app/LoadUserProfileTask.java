/*
 * Loads the user profile in the background through UserProfileTask and, on completion, shows its
 * avatar, nickname and forward address in UserCenterActivity.
 */
package cc.ixraria.android_app.app;

import android.content.SharedPreferences;
import android.text.TextUtils;

import cc.ixraria.android_app.app.json.UserProfile;
import cc.ixraria.android_app.app.task.UserProfileTask;

class LoadUserProfileTask extends UserProfileTask {

    final UserCenterActivity activity;

    LoadUserProfileTask(UserCenterActivity activity, String username, String apiKey,
            SharedPreferences preferences) {
        super(username, apiKey, preferences);
        this.activity = activity;
    }

    @Override
    protected void onPostExecute(UserProfile profile) {
        saveProfile(profile);
    }

    @Override
    protected void saveProfile(UserProfile profile) {
        // The base saveProfile runs first and also receives a null profile; only the view updates
        // below are skipped for null.
        super.saveProfile(profile);
        if (profile != null) {
            if (profile.avatar != null) {
                IxrariaApp.instance.loadImage(profile.avatar, activity.usericon, R.drawable.portrait_statistics);
            }
            if (!TextUtils.isEmpty(profile.nickname)) {
                activity.nickname.setText(profile.nickname);
            }
            // A null forward address leaves the previous text, so a value shown earlier stays.
            if (profile.forward_addr != null) {
                activity.forward_addr.setText(profile.forward_addr);
            }
        }
    }
}
