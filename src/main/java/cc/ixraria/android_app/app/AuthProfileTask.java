package cc.ixraria.android_app.app;

import android.content.SharedPreferences;

import cc.ixraria.android_app.app.json.UserProfile;
import cc.ixraria.android_app.app.task.UserProfileTask;

/**
 * Profile fetch that runs after a guest login. When it completes, the login activity adds the
 * account under the login's username and closes.
 */
class AuthProfileTask extends UserProfileTask {
    final AuthenticatorActivity.GuestLoginTask owner;

    AuthProfileTask(AuthenticatorActivity.GuestLoginTask loginTask, String account, String token, SharedPreferences prefs) {
        super(account, token, prefs);
        owner = loginTask;
    }

    @Override
    public void onPostExecute(UserProfile result) {
        saveProfile(result);
    }

    @Override
    public void saveProfile(UserProfile profile) {
        super.saveProfile(profile);
        // Close the progress dialog before finish() so it is not left on a finishing activity.
        owner.activity.dismissProgressDialog();
        owner.activity.login(owner.username);

    }
}
