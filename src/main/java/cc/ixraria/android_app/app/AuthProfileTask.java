package cc.ixraria.android_app.app;

import android.content.Intent;
import android.content.SharedPreferences;

import cc.ixraria.android_app.app.json.UserProfile;
import cc.ixraria.android_app.app.task.UserProfileTask;

/**
 * Profile fetch that runs after a guest login. When it completes, it closes the login activity
 * with result code 1 and the login's username as "accountName".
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
        owner.activity.setResult(1,
                new Intent().putExtra("accountName", owner.username));
        owner.activity.finish();

    }
}
