package cc.ixraria.android_app.app;

import android.content.SharedPreferences;

import cc.ixraria.android_app.app.json.UserProfile;
import cc.ixraria.android_app.app.task.UserProfileTask;

/**
 * Profile fetch after a Weibo login. When it completes, the login activity adds the account under
 * the login's username and closes.
 */
class ScreenNameProfileTask extends UserProfileTask {
    final AuthenticatorActivity.WeiboLoginTask owner;

    ScreenNameProfileTask(AuthenticatorActivity.WeiboLoginTask weiboLoginTask, String name, String token, SharedPreferences prefs) {
        super(name, token, prefs);
        owner = weiboLoginTask;
    }

    @Override
    public void onPostExecute(UserProfile result) {
        saveProfile(result);
    }

    @Override
    public void saveProfile(final UserProfile profile) {
        super.saveProfile(profile);
        owner.activity.dismissProgressDialog();
        owner.activity.login(owner.username);

    }

}
