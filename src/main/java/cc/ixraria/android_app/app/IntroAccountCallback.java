/*
 * Runs when the account manager request finishes, without reading the future's result. If an
 * api_key is now saved in preferences, it opens the main screen as a fresh task. In every case it
 * closes the intro without a transition animation.
 */
package cc.ixraria.android_app.app;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Intent;
import android.os.Bundle;

class IntroAccountCallback implements AccountManagerCallback<Bundle> {
    final IntroActivity activity;

    IntroAccountCallback(IntroActivity owner) {
        activity = owner;
    }

    @Override
    public void run(AccountManagerFuture<Bundle> future) {
        String api = activity.prefs.getString("api_key", null);
        if (api != null) {
            activity.startActivity(
                    new Intent(activity, MainActivity.class).
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        }
        activity.finish();
        activity.overridePendingTransition(0, 0);
    }
}
