/*
 * Starts a manual update check from settings: it registers a one-shot result listener, forces the
 * update agent to check, and shows a toast that checking has begun.
 */
package cc.ixraria.android_app.app;

import android.view.View;
import android.widget.Toast;

class CheckUpdateClickListener implements View.OnClickListener {

    final SettingsFragment fragment;

    CheckUpdateClickListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        SuperActivity activity = (SuperActivity) fragment.getActivity();
        // The listener is registered before forceUpdate so the result reaches it;
        // CheckUpdateResultListener unsets it when called.
        com.umeng.update.UmengUpdateAgent.setUpdateListener(new CheckUpdateResultListener(this, activity));
        com.umeng.update.UmengUpdateAgent.forceUpdate(activity);
        Toast.makeText(activity, R.string.check_update_now,
                Toast.LENGTH_SHORT).show();
    }
}
