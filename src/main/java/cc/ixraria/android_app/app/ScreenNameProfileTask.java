package cc.ixraria.android_app.app;

import android.content.Intent;
import android.content.SharedPreferences;

import cc.ixraria.android_app.app.json.UserProfile;
import cc.ixraria.android_app.app.task.UserProfileTask;

/**
 * Profile fetch after a Weibo login. When it completes, it closes the login activity with result
 * code 1.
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
        // accountName comes from the stored "screen_name" preference, or "" if that is absent, not
        // from the name passed in.
        owner.activity.setResult(1,
                new Intent().putExtra("accountName",
                        owner.activity.preferences.getString("screen_name", "")));
        owner.activity.finish();

    }

}
