/*
 * Loads the user profile in the background through UserProfileTask and, on completion, shows its
 * avatar, nickname and forward address in UserInfoActivity's fields.
 */
package cc.ixraria.android_app.app;

import android.content.SharedPreferences;
import android.text.TextUtils;

import cc.ixraria.android_app.app.json.UserProfile;
import cc.ixraria.android_app.app.task.UserProfileTask;

class LoadUserInfoTask extends UserProfileTask {

    final UserInfoActivity activity;

    LoadUserInfoTask(UserInfoActivity activity, String username, String apiKey,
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
                IxrariaApp.instance.loadImage(profile.avatar,
                        activity.field_avatar, R.drawable.portrait_statistics);
            }
            // A null or empty nickname leaves the current text in place.
            if (!TextUtils.isEmpty(profile.nickname)) {
                activity.field_nickname.setText(profile.nickname);
            }
            // Unlike the avatar and nickname, the forward address is set even when null, which
            // empties the field.
            activity.field_forward_addr.setText(profile.forward_addr);
        }
    }
}
